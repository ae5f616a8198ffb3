/*
 * Drives one MediaPlayer for the current track of a Playlist and keeps the service's
 * PlaybackState, the list's playbackState and local broadcasts in step. Commands arrive as start
 * intents in onStartCommand; readers bind and call the getters. A PLAY for a list the service does
 * not hold is parked in the pending fields and carried out when a playlist manager hands that list
 * over through the static onPlaylistLoaded or onPlaylistExpanded, which post to the main thread.
 * Each play releases the old player and creates a new one, and the MediaPlayer callbacks ignore
 * any player that is no longer current.
 */
package com.ixlerel.dev5820.app759719;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist through a MediaPlayer. Clients bind with the START action to
 * read its state, and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions. Every change
 * goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Actions and extras are private; clients get the action strings through the methods ending in
     * Action below.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app759719.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match it.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev5820.app759719.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev5820.app759719.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev5820.app759719.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev5820.app759719.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app759719.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev5820.app759719.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app759719.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.ixlerel.dev5820.app759719.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev5820.app759719.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.ixlerel.dev5820.app759719.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev5820.app759719.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev5820.app759719.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev5820.app759719.extra.ERROR_MESSAGE";

    /**
     * The service while it exists, so the playlist managers can hand it new lists.
     */
    private static volatile AudioService runningService;

    /**
     * The track a PLAY without a TRACK_INDEX (or with -1) plays.
     */
    public int startIndex;

    /**
     * Bound to the main looper, so deliverPlaylist can post from the managers' worker threads to
     * the thread the service's other methods run on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;

    private MediaPlayer player;
    /**
     * Set by onPrepared for the current player and cleared by releasePlayer; start, getPosition
     * and seekTo depend on it because MediaPlayer rejects them before preparation.
     */
    private boolean prepared;
    /**
     * True only when the current track is read from an http or https URL; a track played from
     * assets or from its cached file leaves it false.
     */
    private boolean streaming;
    /**
     * While false, a PLAY of the open track resumes it instead of restarting it.
     */
    private boolean restart;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;

    /**
     * A PLAY for a list this service does not hold waits here until that list is loaded.
     */
    private String pendingPlaylistId;
    /**
     * The index and title named by the parked PLAY; they matter only while pendingPlaylistId is
     * set.
     */
    private int pendingIndex;
    private String pendingTitle;

    /**
     * The audio cache, which knows the downloaded file of a remote track.
     */
    private AudioCacheService audioCacheService;
    /**
     * Whether bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Before this runs, and after a disconnect, audioCacheService is null and remote
            // tracks are streamed.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so no new list is posted to a service being destroyed; a post already
        // queued can still run takePlaylist after this.
        runningService = null;
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        audioCacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each call; clients get the service object through it, as the cache
        // connection above does through serviceRef, and call its public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // A null from previous or advance means there is no track to move to and leaves
            // playback as it is; otherwise the list's new current index is played from the start.
            if (playlist != null && playlist.previous() != null) {
                play(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) != null) {
                play(playlist.currentIndex());
            }
        }
        // With START_NOT_STICKY the system does not restart the service after killing it, though a
        // null intent is still handled.
        return START_NOT_STICKY;
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREV;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    /**
     * Tells the running service, if any, that a playlist manager loaded this list.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Tells the running service, if any, that a playlist manager expanded this list.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * The managers call from their worker threads; the list is taken on the main thread.
     */
    private static void deliverPlaylist(final Playlist newPlaylist) {
        // Read once into a local because onDestroy may clear the field on the main thread in the
        // meantime.
        final AudioService service = runningService;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * Plays the track a PLAY waited for once its list arrives. A new copy of the list being held
     * replaces it, keeping the current track and the playback state.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // Example: a PLAY for list b, track 2, parks b and 2; when b arrives with at least three
        // tracks it becomes the held list and track 2 starts. With an index out of range the
        // parked PLAY stays, and the second check below decides.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)
                && newPlaylist.isValidIndex(pendingIndex)) {
            int index = pendingIndex;
            pendingPlaylistId = null;
            pendingTitle = null;
            setPlaylist(newPlaylist);
            play(index);
        } else if (playlist != null && playlist != newPlaylist && playlist.sameAs(newPlaylist)
                && newPlaylist.size() > 0) {
            // The current track is found by its item rather than its old number, so it stays
            // current even if positions differ in the new copy; if it is absent, the new list
            // keeps its own current index.
            int index = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrent(index);
            }
            // The playback state carries over, so the adapter's mark survives the swap.
            newPlaylist.playbackState = state;
            playlist = newPlaylist;
        }
    }

    /**
     * PLAY on the track the service already holds resumes it when paused and leaves it playing
     * otherwise, unless restart is set. A PLAY naming a list the service does not hold (a
     * download's autoplay) sends the intent that loads that list and plays once it arrives.
     */
    private void handlePlay(Intent intent) {
        // Example: index -1 with startIndex 3 plays track 3.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0) {
            // no track chosen yet (the Play button on a fresh list sends -1)
            index = startIndex;
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A null playlistId means the held list. A different id parks the request, and the track
        // now playing keeps playing until the new list arrives.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);

            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // Nothing happens when no list is held or the index is outside it.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        pendingPlaylistId = null;
        pendingTitle = null;

        // Example: the track at index is the one open and is Paused, so it resumes from its
        // position instead of reloading; a Stopped state or restart set falls through to play.
        if (!restart && state != PlaybackState.Stopped && AudioItem.isSameItem(playlist.get(index), currentItem)) {
            playlist.setCurrent(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }

        play(index);
    }

    /**
     * Opens the track at index in a new player: a bundled track from the assets, a remote one from
     * the file the audio cache holds for it, or else streamed from its URL.
     */
    private void play(int index) {
        // Released first, so the old player's callbacks, which compare mp with player, are ignored
        // from here on.
        releasePlayer();

        playlist.setCurrent(index);
        currentItem = playlist.get(index);
        streaming = false;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // The state becomes Preparing before the source is set, so a pause during preparation is
        // recorded and onPrepared then leaves the track unstarted.
        setState(PlaybackState.Preparing);

        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        localBroadcastManager.sendBroadcast(trackChanged);

        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        localBroadcastManager.sendBroadcast(text);

        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder music and path a.mp3 open music/a.mp3; a null or empty folder
                // uses the path as it is.
                String assetPath = folder != null && !"".equals(folder)
                        ? folder + "/" + currentItem.path : currentItem.path;
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed as soon as setDataSource returns; the player does
                    // not need it kept open.
                    afd.close();
                }
            } else {
                String downloaded = getDownloadedFile(currentItem);
                if (downloaded != null) {
                    player.setDataSource(downloaded);
                } else {
                    // A non-asset track with no downloaded file is played from its path; streaming
                    // is set only when that path is http or https.
                    streaming = currentItem.isRemote();
                    player.setDataSource(currentItem.path);
                }
            }
            // Prepared asynchronously; onPrepared or onError follows on the main thread, where the
            // player was created.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * The cached file of a downloaded track (the cache entry is pinned or DOWNLOADED and its file
     * exists), or null.
     */
    private String getDownloadedFile(AudioItem item) {
        AudioCacheService cacheService = audioCacheService;
        // With no cache binding yet, no path, or no entry for the URL, the track is streamed.
        if (cacheService == null || item.path == null || !cacheService.isItemAvailable(item.path)) {
            return null;
        }
        CacheItem cacheItem = cacheService.getItem(item.path);
        // Either a pin or a finished download qualifies, but only while the file is still on disk.
        if (cacheItem != null && (cacheItem.pinned || cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)) {
            String filePath = cacheService.getFilePath(item.path);
            if (filePath != null && filePath.length() > 0 && new File(filePath).exists()) {
                return filePath;
            }
        }
        return null;
    }

    private void pause() {
        // A pause while Stopped or already Paused does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves a paused track unstarted
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Example: for a track paused while preparing, prepared is still false, so the state
        // returns to Preparing and onPrepared starts playback.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * The source can't be played: playback stops, then the ERROR broadcast carries a message
     * naming the track.
     */
    private void fail() {
        String title = "";
        if (currentItem != null) {
            // The error names the track by its title, or by its path when the title is null or
            // empty; with no current track the name is empty.
            title = currentItem.name != null && currentItem.name.length() > 0 ? currentItem.name : currentItem.path;
        }
        stop();

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // Nulling the field makes hasTrack false and lets play build a new player.
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The list's playbackState follows the service's.
     */
    private void setState(PlaybackState newState) {
        // Broadcasts on every call, even when the state is unchanged; for example, each play sends
        // Preparing again.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that was released before its preparation finished.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Starts only while still Preparing; a pause during preparation leaves the track prepared
        // but Paused, and resume starts it later.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Goes on as the list's repeat and shuffle modes say; stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // advance with COMPLETED lets the list apply repeat and shuffle; a null means the list is
        // finished, and stop releases the player.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED) != null) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards and fail is not followed by an advance.
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the held list without touching the player; the new list's playbackState is
        // updated only at the next setState.
        this.playlist = playlist;
    }

    /**
     * With restart set, a PLAY of the track the service holds starts it over.
     */
    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * True while a track is open and ready: playing or paused.
     */
    public boolean hasTrack() {
        // False while Preparing and after stop, even though the state can read Paused during
        // preparation.
        return player != null && prepared;
    }

    /**
     * The current track's title; while a PLAY waits for its list, the title it named; "No track"
     * when there is none.
     */
    public String getTrackTitle() {
        // The parked title wins while a PLAY waits, so the now-playing text names the track about
        // to play.
        if (pendingPlaylistId != null && pendingTitle != null) {
            return pendingTitle;
        }
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.name;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True unless a track is held paused: the service is free to take a new track without
     * dropping one the user paused.
     */
    public boolean isActive() {
        // True while Stopped, Preparing or Playing.
        return state != PlaybackState.Paused;
    }

    /**
     * True when the current track is played from its URL rather than from assets or a downloaded
     * file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The position in ms, or -1 when no track is ready.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in ms, or -1 when no track is ready.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            // The broadcast carries the position that was asked for, and is sent only when a track
            // is ready.
            player.seekTo(millis);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored on the held list, so a list swapped in later through takePlaylist brings its
            // own mode.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no list held, repeat reads as OFF and shuffle as SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
