/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status kept in private
 * SharedPreferences. A load reads a file through Playlist.PlaylistFile, checks its timestamp
 * against a maximum age and, on success, stores the result in the static currentPlaylist. An
 * expand builds a new playlist from that current one plus four string-array resources and can then
 * save it, while a save writes currentPlaylist to a named file. Cancellation arrives through
 * onStartCommand on the main thread, so it can flag the running loader or expander while
 * onHandleIntent is still busy. Static helpers let other components read the stored status and the
 * shared current playlist.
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

public class Audioplayer_1590583800_118b83cb3d_PlaylistManager extends IntentService {

    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app759719.PlaylistManager.";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Age limit in milliseconds for a load; loadPlaylist treats 0 or below as no limit.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Preferences file that holds only the KEY_STATUS entry written by saveStatus.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app759719.Audioplayer_1590583800_118b83cb3d.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app759719.Audioplayer_1590583800_118b83cb3d.PlaylistManager.";
    /**
     * Sent for every failed or cancelled load, expand and save, with the status in EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest expansion job so onStartCommand and onDestroy can cancel it from another
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the latest load, or after savePlaylist the latest save, so cancellation reaches
     * whichever file job ran last.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Mirrors the last setStatus call and starts as UNKNOWN; broadcasts read their EXTRA_STATUS
     * from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with the static getters; replaced
     * by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1590583800_118b83cb3d_PlaylistManager() {
        super("Audioplayer_1590583800_118b83cb3d_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, so any timestamp is accepted, unlike the 24-hour
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1590583800_118b83cb3d_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit

        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is aborted, but not while status is SAVING, because loader
        // then holds the save job and that save is left to finish.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent takes queued intents one after another, so a cancel
        // waiting in the queue would only be seen after the current job ended. The intent is still
        // passed to super and later reaches onHandleIntent as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours

            Playlist p = null;
            // A null or empty filename ends the load with ERROR_LOADING and BROADCAST_ERROR, and
            // no PLAYLIST_NOT_LOADED broadcast is sent.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else p = loadPlaylist(filename, maxAgeMillis);
            // A cancelled loader reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if (!cancelled && (loader == null || !loader.isCancelled())
                    && (this.expander == null || !this.expander.isCancelled())) {
                // A null result covers NOT_FOUND, STALE, ERROR_LOADING and a failed load. The
                // status extra tells receivers which one happened.
                if (p == null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } else {
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only by a load that both succeeded and was
                        // not cancelled.
                        currentPlaylist = p;
                        i.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get only the id; the playlist itself is reached through
                        // getCurrentPlaylist.
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else {
                // The cancellation is reported through BROADCAST_ERROR, with CANCELLED_LOADING as
                // the status.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = null;
            // This local copy shadows the static field and is read once, so the expansion works on
            // a single playlist even if setCurrentPlaylist runs meanwhile.
            Playlist currentPlaylist = Audioplayer_1590583800_118b83cb3d_PlaylistManager.currentPlaylist;

            if (currentPlaylist != null) {
                // Kept for the error broadcasts below, since p may be null by then.
                String oldPlaylistId = currentPlaylist.id;
                // The resource ids default to 0, which names no resource, and getStringArray
                // throws Resources.NotFoundException for it, so a caller must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;

                // A null filename passes this test, so saveAfterExpanding may be true;
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // The cancel flag is checked before any resources are read, so a cancel that
                // arrived earlier skips the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist == null) {
                    p = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) p = null;
                    else {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander == null) p = null;
                        else {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The playback settings of the current playlist are copied, so the
                            // expanded playlist keeps them.
                            expander.bufferSize = currentPlaylist.bufferSize;
                            expander.shuffle = currentPlaylist.shuffle;
                            expander.repeat = currentPlaylist.repeat;
                            expander.wifiLockEnabled = currentPlaylist.wifiLockEnabled;

                            p = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is tested before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    if (p == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before the broadcast is sent and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1590583800_118b83cb3d_PlaylistManager.currentPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The optional save runs after the EXPANDED broadcast, so the status moves
                        // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(p, filename);
                    }
                }
            }
            else {
                // With no current playlist the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; null ends in ERROR_SAVING inside savePlaylist.
            savePlaylist(Audioplayer_1590583800_118b83cb3d_PlaylistManager.currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the file loaded and passed the age check. It sets FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING, but a cancelled load leaves the status at LOADING for
     * onHandleIntent to change to CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) return p;

        try {
            // now is read before the load starts, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                p = null;
                // A cancelled load that did not fail returns null without changing the status
                // here.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
                // With a timestamp 25 h ago and a 24 h limit the file is STALE; at 1 h ago it is
                // FRESH. A negative age means a future timestamp, which is STALE unless the limit
                // is 0 or below.
                long age = now - loader.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    p = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the load before onHandleIntent broadcasts it or
                    // stores currentPlaylist.
                    AudioService.onPlaylistLoaded(p);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            return p;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return p;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return p;
        }
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. Otherwise the status passes through SAVING to SAVED and a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // loader now holds the save job, which is what onDestroy's SAVING check protects from
            // being aborted.
            loader = new Playlist.PlaylistFile(p);
        }
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change goes both to the field and to SharedPreferences, so the static readStatus
     * helpers in other components see it too.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is stored before the worker thread goes
            // on to broadcast.
            editor.commit();
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers call setStatus before this.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (oldPlaylistId != null) i.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        broadcastManager.sendBroadcast(i);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; an unrecognised stored name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        String statusString = null;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            statusString = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(statusString);
        }
        return ps;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1590583800_118b83cb3d_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1590583800_118b83cb3d_PlaylistManager.currentPlaylist;
    }

    /**
     * True only while a load or an expansion is in progress; a finished or failed one has already
     * moved the status on.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING stays stored until the save ends with SAVED or ERROR_SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
