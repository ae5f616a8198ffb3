/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, and reports each
 * outcome as a local broadcast carrying the status and, where known, the filename or playlist id.
 * Each job moves a PlaylistStatus through setStatus, which keeps it in a volatile field for the
 * broadcasts and also writes it to shared preferences, so other components can poll it through the
 * static readStatus helpers. The last loaded or expanded playlist is kept in a static field, and
 * expand and save work on that playlist. A cancel request sets a flag and aborts whichever loader
 * or expander is in progress; each job checks for this before it reports success.
 */
package com.ixlerel.dev5820.app759719;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audioplayer_1590583930_9b03fd2bd5_PlaylistManager extends IntentService {

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app759719.PlaylistManager.";

    /**
     * Shared by every instance and by the static accessors; it is replaced just before a loaded or
     * expanded broadcast is sent.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever file object is in use, for loading or for saving, so that cancel and
     * onDestroy can reach it from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1590583930_9b03fd2bd5_PlaylistManager() {
        super("Audioplayer_1590583930_9b03fd2bd5_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app759719.Audioplayer_1590583930_9b03fd2bd5.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the file however old it is; without the extra,
     * onHandleIntent would default to one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD",
                null, context, Audioplayer_1590583930_9b03fd2bd5_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX+"extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS",0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is named after the action prefix with its trailing dot removed,
        // matching the name used by saveStatus. A missing key yields UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than queued, because onHandleIntent runs intents one
            // after another on the worker, and a queued cancel would only run after the job it
            // should stop.
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is not aborted, so the file being written is left to finish even while
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                        TimeUnit.DAYS.toMillis(1));
                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The cancel checks come before the result is reported, so a cancelled load is
                // broadcast as CANCELLED_LOADING even if a playlist came back.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null playlist here leaves the status set by loadPlaylist (for example
                        // STALE or NOT_FOUND) in place, and that status is sent in the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist source = getCurrentPlaylist();
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is copied now so that the error broadcasts further down can still name
                // the source playlist.
                String playlistId = source.id;
                int filesArrayResId = intent.getIntExtra(EXTRA_PREFIX+"extra.FILES_RES_ID", 0);
                int titlesArrayResId = intent.getIntExtra(EXTRA_PREFIX+"extra.TITLES_RES_ID", 0);
                int descriptionsArrayResId = intent.getIntExtra(EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayResId = intent.getIntExtra(EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME");
                // A null filename passes this check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesArrayResId);
                            final String[] titles = res.getStringArray(titlesArrayResId);
                            final String[] descriptions = res.getStringArray(descriptionsArrayResId);
                            final String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                            // The expander takes the current playlist's playback settings. expand
                            // then reads the resource arrays.
                            expander.bufferSize = source.bufferSize;
                            expander.shuffle = source.shuffle;
                            expander.repeat = source.repeat;
                            expander.wifiLockEnabled = source.wifiLockEnabled;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the null-playlist case, so a cancelled expansion
                // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before listeners get the
                    // broadcast. A save, if one was asked for, runs only after the expansion has
                    // been reported.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME");
                // The current playlist may be null; savePlaylist turns that into ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // This action is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader== null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so time spent loading does not count toward the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load sets no status here, so the status stays LOADING until
            // onHandleIntent sees the cancellation.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                    // Only a fresh file is turned into a playlist; a stale one returns null, so
                    // the caller broadcasts it as not loaded.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            success = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field lets cancel reach the saver, while onDestroy leaves it
            // alone because the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader== null) {
                return;
            }
            try {
                loader.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever the last setStatus call stored, so callers set the error
        // status before calling this.
        intent.putExtra(EXTRA_PREFIX+"extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The in-memory field is used for broadcasts in this process, and the persisted copy is used
     * by readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast goes out.
                editor.commit();
            }
        }
    }
}
