/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, seek, previous, next,
 * shuffle and repeat controls. Playback runs in a bound AudioService and download state in a bound
 * AudioCacheService. The list itself is loaded, expanded and saved by a playlist manager service,
 * which hands the list over through its static holder and reports back through local broadcasts.
 * currentPlaylist, audioService and audioCacheService are shared state, filled in by the service
 * connections and receivers in whatever order they arrive. Each of those paths checks for the
 * others before it syncs lists, starts autoplay or runs the cache sync. Services and receivers are
 * bound in onStart and released in onStop, while a track info dialog, a context menu and a
 * ringtone path with permission checks hang off single rows.
 */
package com.ixlerel.dev5820.app759719;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The audio player's main activity.
 */
public class Audioplayer_1590582989_cf8155f4a4 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Intent extra read in onCreate alongside the autoplay track.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Intent extra holding the position of a track to start once the list and the service are
     * ready; onCreate copies it into autoPlayTrack, with -1 meaning none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Dialog id for the finished track info sheet, built in onCreateDialog and filled in
     * onPrepareDialog from the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the progress dialog; preparing it is what starts the background fetch of track
     * info.
     */
    static final int DIALOG_TRACK_LOADING = 3;

    /**
     * Action sent to the playlist manager service to rebuild the list from the resource arrays;
     * the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private static final String ACTION_PLAYLIST_EXPAND
            = "com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.action.EXPAND";

    /**
     * Download action used only when the cache service is not bound, so the request goes through
     * startService instead of a direct call.
     */
    private static final String ACTION_DOWNLOAD_AUDIO
            = "com.ixlerel.dev5820.app759719.AudioCache.action.DOWNLOAD";

    /**
     * Delete action used the same way when the cache service is not bound.
     */
    private static final String ACTION_DELETE_AUDIO
            = "com.ixlerel.dev5820.app759719.AudioCache.action.DELETE";

    /**
     * Load action for the saved playlist file; answered by PLAYLIST_LOADED, or by
     * PLAYLIST_NOT_LOADED, which makes this screen expand the list instead.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD
            = "com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.action.LOAD";

    /**
     * Save action; the list to save is handed over through the manager's static setter before the
     * service starts.
     */
    private static final String PLAYLIST_MANAGER_ACTION_SAVE
            = "com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.action.SAVE";

    /**
     * Every load, save and expand request carries PLAYLIST_FILENAME under this key, so all three
     * work on the same file.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.FILENAME";

    /**
     * PendingIntent the cache service fires once a download meant for playback has finished.
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev5820.app759719.extra.AUTOPLAY_INTENT";
    /**
     * Tells the cache service whether a started download should lead to playback.
     */
    private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev5820.app759719.extra.AUTOPLAY";
    /**
     * Path of the remote item to download or delete.
     */
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev5820.app759719.extra.FROM_URI";
    /**
     * Track position the service should play; set from the list's current index, a tapped row or a
     * context menu item id.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev5820.app759719.extra.TRACK_INDEX";
    /**
     * Player type sent to the service; every intent built here passes 0.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev5820.app759719.extra.PLAYER_TYPE";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ringtone request type, also used as the runtime permission request code so
     * onRequestPermissionsResult knows which sound type to set.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Notification sound request type, with the same double use as a request code.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    /**
     * Alarm sound request type, with the same double use as a request code.
     */
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Context menu group ids. The group id picks the action, and the item id carries the track
     * position, as set up in onCreateContextMenu.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    /**
     * Downloads a track without playing it afterwards.
     */
    private static final int MENU_GROUP_DOWNLOAD_BG = 12;
    /**
     * Cancels a running download through the bound cache service.
     */
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_AUTO = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    /**
     * Deletes a downloaded copy, directly or through a service intent.
     */
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; this is the usual maximum age passed to
     * loadPlaylist.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open or pending
     * track info dialog survives recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh spinner, the refresh item's presence, the expandable flag and
     * the title text.
     */
    private static final String STATE_START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * JSON file name the playlist manager loads, saves and expands into.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1590582989_cf8155f4a4_playlist.json";

    /**
     * Keys in the activity's own preferences, written by saveListPosition; restoreListPosition
     * reads back only the list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Analytics event values and item label sent with Analytics.logEvent.
     */
    private static final String EVENT_VALUE_PLAY = "Play";
    private static final String EVENT_VALUE_REFRESH = "Refresh";

    private static final String ITEM_LABEL = "Audioplayer_1590582989_cf8155f4a4";

    /**
     * Scroll position of the track info dialog
     */
    int trackInfoScrollY;

    /**
     * Track info title
     */
    String trackInfoTitle;

    /**
     * Album info
     */
    String trackInfoAlbum;

    /**
     * Artist info
     */
    String trackInfoArtist;

    /**
     * Year info
     */
    String trackInfoYear;

    /**
     * Shoutcast info
     */
    String trackInfoShoutcast;

    /**
     * Track description
     */
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched
     */
    AudioItem gettingTrackInfo;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * The single running cache sync; startCacheSync cancels the previous one before replacing it,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Info task
     */
    InfoTask infoTask;

    /**
     * URL compared in isNewBadHtml; a live item whose path equals it skips the stream status fetch
     * and shows empty info. Being volatile, a write from another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Can expand playlist
     */
    private boolean playlistExpandable;

    /**
     * Set when the audio service binds and cleared in onDestroy; null until the connection
     * arrives, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service binds; calls fall back to service intents while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Registers the three receivers in onStart and unregisters them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A non-null receiver means it is registered; onStart checks this so it never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The track list; later methods call recycler.getAdapter() without a null check, relying on
     * onCreate having found the view.
     */
    protected RecyclerView recycler;
    /**
     * Used to restore and save the scroll position by adapter position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item; null before the menu exists and when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu then starts
     * it.
     */
    private boolean spinRefreshWhenMenuReady;
    /**
     * Keeps the refresh item in the menu; true for expandable lists.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is showing; cleared by its OK button and by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It may differ from the service's list, and isPlayingCurrent
     * compares the two with sameAs.
     */
    private Playlist currentPlaylist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;

    /**
     * View references looked up lazily by the setters; seekBar and trackTitleView are dropped in
     * onStop and found again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Starting tint for the transport buttons and labels; applyColors overwrites it when a swatch
     * or theme color is available.
     */
    private int mainColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators, derived from mainColor in applyColors.
     */
    private int iconColor = -536870913;
    /**
     * Background of the music controls, taken from the toolbar swatch when one is given.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. Comparing it with the no_track string tells whether a
     * real title is shown, and it is saved across recreation.
     */
    private String statusText;

    /**
     * The play and pause buttons; updatePlayPauseButtons keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * keep track of permission requests so we can redo the action when we get permission
     */
    private int pendingType = -1;
    /**
     * Track position of the pending request; like pendingType it is -1 when nothing is pending,
     * and both are reset together.
     */
    private int pendingTrack = -1;

    private static boolean firstLaunch = true;

    /**
     * helper to find out whether there is a suitable parent activity for this one
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app label, resolved once in onCreate; share texts fall back to it when
     * there is no track description.
     */
    int appLabelResId = -1;

    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not bind again while a connection is
     * still on its way.
     */
    private boolean bindPending = false;

    /**
     * Feature switches that decide which context menu entries are added and whether their handlers
     * act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Pins the share item to the toolbar when true, and removes it from the menu otherwise.
     */
    private boolean showShareAction = true;

    /**
     * Blink flag
     */
    private boolean blinkState = false;

    /**
     * Handler
     */
    private final Handler handler = new Handler();

    /**
     * device orientation when activity was created
     **/
    private int lastRotation = -1;

    /**
     * Set while the activity hands over its non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * the track to play after the playlist is ready
     **/
    private int autoPlayTrack = -1;

    /**
     * true if the first track should be played once the service and the playlist are ready
     **/
    private boolean pendingAutoPlay;

    /**
     * true while bound to the audio cache service
     **/
    private boolean cacheBound;

    /**
     * When the audio service binds, this reconciles its playlist with this screen's list and runs
     * any autoplay that waited for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the checks below allow for it
            // returning null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // first time update
            refreshPlayerUi();

            // A service already paused on this list gets the blinking time label right away.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Reconciling needs this screen's list; if the list is still loading, PLAYLIST_LOADED
            // does the same work later.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();

                // A service holding a non-empty list keeps it. Only when the two lists are the
                // same does this screen adopt the service's instance, so both share one current
                // index and state.
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.sameAs(playlist)) {
                        // use the service's instance
                        currentPlaylist = playlist;
                        audioService.startIndex = 0;
                        audioService.setRestart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // assign current playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                }

                // An explicit track from the launch intent wins over pendingAutoPlay. Both are
                // cleared so autoplay happens once, even if the service binds again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are refreshed because the shuffle and repeat modes can fall back to the
            // list's or the service's values.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, this prepares its cache files and then runs the cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Both file calls run before startCacheSync, so the sync sees the cache state they
            // leave behind.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1590582989_cf8155f4a4_cache.dat");
            // Does nothing until a list exists; setupList calls it again, so whichever of the list
            // and the service arrives second triggers the sync.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Toggles the visibility of the current time label.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkState and then flips it, so the label alternates between
            // visible and invisible; stopTimeBlink forces it back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no service the updater stops without rescheduling.
            if (audioService == null)
                return;

            if (seekBar != null) {
                // Position in milliseconds, the same unit as the seek bar's max set from
                // getDuration; -1 means no position is known.
                int milliSecs = audioService.getPosition();

                if (milliSecs != -1) {
                    seekBar.setProgress(milliSecs);

                    setCurrentTime(TimeFormat.format(milliSecs));

                } else {
                    // With no position the label reads 0:00.
                    seekBar.setProgress(milliSecs);
                    setCurrentTime("0:00");
                }

                // The loop only continues while playing, so pausing or stopping ends it;
                // refreshPlayerUi and the Playing broadcast start it again.
                if (audioService.isPlaying()) {
                    // repeat in one second
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if writing is now allowed, the stored
        // request is retried, otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // check if we have a pending request and continue
                    if (pendingType != -1 && pendingTrack != -1) {
                        // The retry can still stop to ask for the storage permission before the
                        // sound is set.
                        setOrRequestPermission(pendingType, pendingTrack);
                    }
                } else {
                    // reset
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        // Inflates the layout whose ids (recycler, music_controls stub, seekbar, time labels) the
        // rest of the activity looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Creates the two dialogs this activity owns; other ids go to the base class.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated fresh each time the dialog is created; it is kept in infoView so
                // onPrepareDialog and onSaveInstanceState can reach it.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both closing paths clear showingTrackInfo, so a later state save does not bring
                // the dialog back.
                dialog = new AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_TRACK_LOADING: {
                // Indeterminate progress dialog shown while a track info task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling cancels the running task and removes the dialog, so the next
                        // showDialog builds it again and starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_LOADING);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills in or starts work for a dialog each time it is shown, including when a dialog is
        // restored after recreation.
        switch (id) {

            case DIALOG_TRACK_INFO: {
                // Each section below follows one rule: text present shows its heading, separator
                // and text, while a null or empty value hides all three.
                if (showingTrackInfo && infoView != null) {
                    TextView text = (TextView) infoView.findViewById(R.id.title_text);

                    if (text != null) {
                        // A missing or empty title shows the track_has_no_title string instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);

                        text.setText(title);
                    }

                    View headline = infoView.findViewById(R.id.artist_heading);
                    View sep = infoView.findViewById(R.id.artist_line);
                    TextView inner = (TextView) infoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headline != null)
                            headline.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (inner != null) {
                            inner.setText(trackInfoArtist);
                            inner.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headline != null)
                            headline.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (inner != null) {
                            inner.setVisibility(View.GONE);
                        }
                    }

                    headline = infoView.findViewById(R.id.album_heading);
                    sep = infoView.findViewById(R.id.album_line);
                    inner = (TextView) infoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headline != null)
                            headline.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (inner != null) {
                            inner.setText(trackInfoAlbum);
                            inner.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headline != null)
                            headline.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (inner != null) {
                            inner.setVisibility(View.GONE);
                        }
                    }

                    headline = infoView.findViewById(R.id.year_heading);
                    sep = infoView.findViewById(R.id.year_line);
                    inner = (TextView) infoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headline != null)
                            headline.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (inner != null) {
                            inner.setText(trackInfoYear);
                            inner.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headline != null)
                            headline.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (inner != null) {
                            inner.setVisibility(View.GONE);
                        }
                    }

                    headline = infoView.findViewById(R.id.shoutcast_heading);
                    sep = infoView.findViewById(R.id.shoutcast_line);
                    inner = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headline != null)
                            headline.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (inner != null) {
                            inner.setText(trackInfoShoutcast);
                            inner.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headline != null)
                            headline.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (inner != null) {
                            inner.setVisibility(View.GONE);
                        }
                    }

                    headline = infoView.findViewById(R.id.description_heading);
                    sep = infoView.findViewById(R.id.description_line);
                    inner = (TextView) infoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headline != null)
                            headline.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (inner != null) {
                            inner.setText(trackInfoDescription);
                            inner.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out;
                            // trackInfoScrollY is 0 for new info and the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headline != null)
                            headline.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (inner != null) {
                            inner.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Preparing the loading dialog starts the fetch for gettingTrackInfo, so a dialog
            // restored after recreation fetches again for the saved item.
            case DIALOG_TRACK_LOADING: {
                final AudioItem item = this.gettingTrackInfo;

                if (item != null) {
                    // A live stream whose path is not the last rejected URL gets a stream status
                    // fetch; the result is delivered back to this activity for the same item.
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.path)) {
                            this.gettingTrackInfo = item;

                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audioplayer_1590582989_cf8155f4a4$16(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.path});
                            return;
                        }

                        // A live stream whose path equals lastBadHtml skips the fetch and shows
                        // empty info at once.
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    // Non-live items use the listener below, which opens the info dialog once the
                    // task reports.
                    this.gettingTrackInfo = item;

                    InfoTask.Listener listener = new InfoTask.Listener() {
                        @Override
                        public void onInfoReady(StreamInfo streamInfo) {
                            showTrackInfo(item, streamInfo);
                        }
                    };

                    // assets and remote files need different tasks
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            // The asset path is prefixed with the playlist folder when there is
                            // one. For example, folder "music" and path "a.mp3" give
                            // "music/a.mp3". A restored activity still loading its list uses
                            // the bundled folder.
                            String path = item.path;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : Playlist.ASSET_FOLDER;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            this.gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_LOADING);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Remote files are read over HTTP from the item's path.
                    HttpInfoTask task = new HttpInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.path});
                    return;
                }

                // With no item to describe, the loading dialog is removed instead of waiting on a
                // task that was never started.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_LOADING);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * The list is passed through the manager's static setter before startService, because the
     * intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this,
                Audioplayer_1590582989_cf8155f4a4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audioplayer_1590582989_cf8155f4a4_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays, save it to the
     * playlist file and broadcast PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(),
                Audioplayer_1590582989_cf8155f4a4_PlaylistManager.class);

        // The builder starts an empty list with the same id, modes and owner as the fixed list in
        // onCreate; the manager fills it from the arrays named in the extras.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audioplayer_1590582989_cf8155f4a4/playlist_3";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Audioplayer_1590582989_cf8155f4a4_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev5820.app759719.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1590582989_cf8155f4a4_track_files);
        intent.putExtra("com.ixlerel.dev5820.app759719.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590582989_cf8155f4a4_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app759719.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590582989_cf8155f4a4_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app759719.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590582989_cf8155f4a4_track_types);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev5820.app759719.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops it.
        startRefreshSpinner();
    }

    private void refreshPlayerUi() {
        // Looked up each time because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // Live values are shown only when the service is playing this screen's list; any other
            // state resets the controls to 0:00 and no_track.
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing real is shown yet. This keeps
                    // now-playing and error texts set by broadcasts, and playTrack clears
                    // trackTitleView to force an update.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int milliSecs = audioService.getPosition();

                    if (milliSecs != -1) {
                        seekBar.setProgress(milliSecs);

                        setCurrentTime(TimeFormat.format(milliSecs));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second updater loop, which stops itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        // repeat in one second
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks the service only while it plays this list, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Rows redraw so they match the reset player state.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager loads the saved file under the given maximum age and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes 0 when a track info dialog is
     * pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this,
                Audioplayer_1590582989_cf8155f4a4_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev5820.app759719.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Builds share text. For example, name "Song", artist "A", no album and year "1999" give "Song
     * (A, 1999)", and a remote item adds a space and its path. The result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.name;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.path;
                }

                description = title;
            } else {
                String path = item.path;

                if (path != null && path.length() > 0) {
                    description = item.path;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * The request is stored first so an asynchronous answer (permission dialog or settings screen)
     * can resume it. With storage permission already granted, the sound is set at once and the
     * stored request cleared.
     */
    private void setOrRequestPermission(int requestType, int track) {
        pendingType = requestType;
        pendingTrack = track;

        // saving a file to external storage needs the WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog comes first; otherwise the
            // system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is the request code, so
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audioplayer_1590582989_cf8155f4a4.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audioplayer_1590582989_cf8155f4a4.this.pendingType = -1;
                                        Audioplayer_1590582989_cf8155f4a4.this.pendingTrack = -1;
                                        break;

                                    default:
                                        Audioplayer_1590582989_cf8155f4a4.this.pendingType = -1;
                                        Audioplayer_1590582989_cf8155f4a4.this.pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audioplayer_1590582989_cf8155f4a4.this.pendingType = -1;
                                Audioplayer_1590582989_cf8155f4a4.this.pendingTrack = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Maps request types to RingtoneManager types; an unknown type does nothing apart from
            // clearing the stored request.
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen for this package's write-settings
     * permission; its result comes back through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int requestType, int track) {
        pendingType = requestType;
        pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audioplayer_1590582989_cf8155f4a4.this.pendingType = -1;
                                Audioplayer_1590582989_cf8155f4a4.this.pendingTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app759719"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            default:
                                Audioplayer_1590582989_cf8155f4a4.this.pendingType = -1;
                                Audioplayer_1590582989_cf8155f4a4.this.pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audioplayer_1590582989_cf8155f4a4.this.pendingType = -1;
                        Audioplayer_1590582989_cf8155f4a4.this.pendingTrack = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping forces the label visible, so it is never left hidden halfway through a blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on a Stopped broadcast; finds the seek bar again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * When playing is true and the service plays this activity's list, the pause button is shown
     * and play hidden; otherwise the reverse. Exactly one of the two is visible whenever both
     * views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrent();

        // Looked up lazily because the buttons may be absent when the controls stub did not
        // inflate.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon with iconColor, SHUFFLE keeps the current drawable tinted
     * with mainColor, and any other mode falls back to the plain icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;

        if (v != null) {

            switch (mode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = mainColor;
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in mainColor, and
     * ALL_TRACKS the repeat icon in mainColor; the tint is applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        int color;

        if (v != null) {

            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = mainColor;
                    break;

                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = mainColor;
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, updates the indicator,
     * saves the mode and shows an optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled here only when there is no screen list or the two
                // lists are not compatible.
                if (currentPlaylist == null || !servicePlaylist.isCompatibleWith(currentPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by enum name in the shared prefs file; getSavedShuffleMode reads it back
                // and prefers it over the list's and the service's modes.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, this screen's list, the indicator and the saved REPEAT_MODE entry all get the
     * new repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for a ringtone type used in error toasts; for example TYPE_ALARM gives alarm_sound,
     * and a type that is not alarm, ringtone or notification throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;

        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }

        return getString(labelId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        // An rgb of -1 means no swatch color, so the controls keep their background; colors are
        // reapplied either way with the title color.
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Named prefs file holding the shuffle and repeat modes; it is separate from getPreferences,
     * which stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app759719.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        // valueOf needs the stored text to name a ShuffleMode constant; SEQUENTIAL is the default
        // when nothing is saved.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        // Same rule for the repeat mode, with OFF as the default.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this screen's list to the service and starts at the list's current
                // index, so a track picked with prev or next while stopped is the one that plays.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.playAction(), null, this,
                                audioService.getClass());

                        int trackIndex = currentPlaylist != null ? currentPlaylist.currentIndex() : 0;
                        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", EVENT_VALUE_PLAY, ITEM_LABEL);
                    }
                }
                break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // While the service plays this list it moves the track; otherwise only this
                // screen's selection moves and the rows redraw, and with no list a toast explains.
                case R.id.prev:
                    if (isPlayingCurrent()) {
                        startService(new Intent(audioService.prevAction(), null, this, audioService.getClass()));
                    } else if (currentPlaylist != null) {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Same split for next, advancing the local list with the MANUAL reason.
                case R.id.next:
                    if (isPlayingCurrent()) {
                        startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
                    } else if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and shows a matching toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Returns the saved repeat mode, or else the playlist's or the service's.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns the saved shuffle mode, or else the playlist's or the service's.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so this counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony, which cannot take a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String text) {
        // Null or empty text is ignored, and the shared toast is created on first use.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPlayingCurrent() {
        // The central test of whether the service is playing this screen's list; controls,
        // receivers and menus use it to decide between driving the service and only changing local
        // state.
        return audioService != null && currentPlaylist != null && currentPlaylist.sameAs(audioService.getPlaylist());
    }

    private boolean isCachedFilePresent(String filename) {
        // Needs the bound cache service to resolve the file path; a null or empty name counts as
        // absent.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachedFilePath(filename)).exists();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590582989_cf8155f4a4_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep their own ids, which the findViewById calls
            // below depend on.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All transport and indicator buttons route to onClick, which switches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);

        // The row count changes only through adapter updates, so the RecyclerView need not measure
        // itself on every change.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        // use a linear layout manager
        recycler.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getResId(this);
        }

        // true if the track info dialog was shown or being prepared
        boolean trackInfoPending;

        // check if restoring
        if (savedInstanceState != null) {

            // An open dialog or a fetch still running (gettingTrackInfo) counts as pending track
            // info, which changes how the list is loaded below.
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Restoring the title first keeps refreshPlayerUi from overwriting a now-playing or
            // error text.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            spinRefreshWhenMenuReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_ON_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // get initial data
        Intent intent = getIntent();

        if (intent != null) {
            // get the track if any
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Only an explicit autoPlayTrack starts playback on launch; pendingAutoPlay stays off
        // here.
        pendingAutoPlay = false;

        // don't interrupt a playlist that is being loaded or expanded
        boolean stillLoadingOrExpanding = Audioplayer_1590582989_cf8155f4a4_PlaylistManager.isLoadingOrExpanding(this);

        // With the manager idle, an expandable list is loaded from its saved file, and a fixed
        // list is built from the resource arrays right away and shown.
        if (!stillLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590582989_cf8155f4a4_track_types,
                    R.array.Audioplayer_1590582989_cf8155f4a4_track_files);

            // if playlist is expandable, load the saved list
            if (playlistExpandable) {
                needsRefresh = true;

                // A fresh start passes 86,400,000 ms; while track info is showing or pending, 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLIS : 0L);
            } else {
                // load fixed list from the resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audioplayer_1590582989_cf8155f4a4/playlist_3";
                builder = builder.fromResources(this, R.array.Audioplayer_1590582989_cf8155f4a4_track_files,
                        R.array.Audioplayer_1590582989_cf8155f4a4_track_titles,
                        R.array.Audioplayer_1590582989_cf8155f4a4_track_descriptions,
                        R.array.Audioplayer_1590582989_cf8155f4a4_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                currentPlaylist = builder.build();

                setupList();
            }

        } else {
            // A busy manager will broadcast its result. On a fresh start the flags are recomputed,
            // while a restore keeps the values read from the bundle.
            if (savedInstanceState == null) {
                // if playlist is expandable, show the refresh button
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590582989_cf8155f4a4_track_types,
                        R.array.Audioplayer_1590582989_cf8155f4a4_track_files);
            }

            // expanding, so start refresh progress
            if (Audioplayer_1590582989_cf8155f4a4_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // use the audio service's stream type
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // device orientation when activity was created
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to take the color from the toolbar theme, if one is set.
        applyColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets retainingInstance before the base class returns its retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // A delayed ad load fills the same ad container as onCreate.
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Pins share to the toolbar with an icon when enabled, and removes it otherwise.
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable lists; a spin asked for before the menu
        // existed starts now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (spinRefreshWhenMenuReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens, checking the submenu entries that match the current shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {

            SubMenu submenu = shuffleItem.getSubMenu();

            if (submenu != null) {
                MenuItem checkItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {

            SubMenu submenu = repeatItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the fallback, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off entry.
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkItem = submenu.findItem(menuId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true value consumes the selection; false passes it on to the base class.
        boolean checked;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                checked = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                checked = true;
                break;

            // The position is saved first so restoreListPosition in setupList can scroll back
            // after the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", EVENT_VALUE_REFRESH, ITEM_LABEL);
                checked = true;
                break;

            // For example, a service track titled "Song" from a remote path gives the listening_to
            // text for "Song", a space and the path. Without a service track the list's selection
            // is described, and an empty result falls back to the app label.
            case R.id.share: {
                String title = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isRemote()) {
                        if (title.length() > 0)
                            title += " ";
                        title += current.path;
                    }
                } else if (currentPlaylist != null && currentPlaylist.currentIndex() != -1) {
                    title = describeItem(currentPlaylist.current());
                }

                String text = title.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getText(this, appLabelResId)) : title;

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                checked = true;
                break;
            }

            // Shuffle entries return false, so the base class also sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                checked = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                checked = false;
                break;

            // Repeat entries act only when a list exists, and report unhandled otherwise.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    checked = true;
                } else {
                    checked = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    checked = true;
                } else {
                    checked = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    checked = true;
                } else {
                    checked = false;
                }
                break;

            default:
                checked = false;
                break;
        }

        return checked || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch still running is saved so onCreate can mark track info as pending and the
        // restored loading dialog fetches again.
        if (gettingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }

        // could be null
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog at save time and restored by
        // onPrepareDialog.
        if (showingTrackInfo && infoView != null) {
            View v = infoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);

        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_ON_ACTION_READY, spinRefreshWhenMenuReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.ixlerel.dev5820.app759719.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound separately; its connection runs the cache sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has released the previous one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app759719.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app759719.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app759719.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app759719.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app759719.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app759719.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app759719.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows whatever state is known; before the service binds this resets the controls to
        // no_track.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and track index are written on every pause, so a later setupList can
        // restore them.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After the app returns to the foreground, an expandable list is refreshed from the
        // manager's last status: EXPANDED expands again, SAVED reloads within a day, and other
        // states do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audioplayer_1590582989_cf8155f4a4_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written back on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audioplayer_1590582989_cf8155f4a4_PlaylistManager.isSavingOrExpanding(this)) {
            // save the expandable playlist unless the playlist manager is already busy with it
            savePlaylistToFile();
        }

        // A running sync is cancelled so it does not refresh rows after the screen is gone.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too, so it does not outlive the
        // screen. The flags are reset so onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next refreshPlayerUi and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears the pending spin flag; onCreate or onRestart start it again when the manager
        // is still expanding.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {

        // A fetch still running is cancelled before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590582989_cf8155f4a4_activity_title);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so it can still be saved and
        // compared later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * @param track the track to select and play
     */
    private void playTrack(int track) {
        // Marks the track current in this screen's list first, so play and prev/next agree on the
        // selection.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrent(track);
        }

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        // The item comes through the adapter; an out-of-range or missing row, or no service, means
        // nothing plays.
        AudioItem item = adapter != null ? adapter.get(track) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setRestart(false);

            Intent intent = new Intent(audioService.playAction(), null, this,
                    audioService.getClass());

            intent.putExtra(EXTRA_TRACK_INDEX, track);
            startService(intent);

            // Clearing the title view forces refreshPlayerUi to show the new track's title.
            trackTitleView = null;

            // If the service is not bound, the play intent is reused to bind; onServiceConnected
            // then refreshes the screen.
            if (!serviceBound) {
                bindPending = true;

                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    private void applyColors(int mainColor) {
        // -1 takes the toolbar theme's text color when a theme is set, and otherwise keeps the
        // current mainColor.
        if (mainColor == -1) {
            // use the toolbar theme's text color if a toolbar theme is set
            int toolbarTheme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mainColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.mainColor = mainColor;
            }
        } else {
            this.mainColor = mainColor;
        }

        // The indicators use mainColor unless the toolbar theme gives its own icon color.
        iconColor = this.mainColor;

        int toolbarTheme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getToolbarIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.mainColor);
        }

        // Transport buttons and time and title labels get mainColor; the shuffle and repeat
        // indicators get iconColor.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(this.mainColor);
        }

        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(this.mainColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(this.mainColor);
        }
    }

    private void setupList() {
        if (recycler == null)
            return;

        // The adapter is created once; later lists only replace its playlist, so the rows stay
        // bound to the same adapter.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audioplayer_1590582989_cf8155f4a4));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Restore, cache sync and autoplay run on every new list, whether it came from resources
        // or from the manager.
        restoreListPosition();

        startCacheSync();

        // Autoplay waits for the service; if it is not bound yet, onServiceConnected runs it
        // instead.
        if (currentPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = currentPlaylist.sameAs(audioService.getPlaylist());

                // Plays when the service is active, or paused on a different list. For example,
                // autoPlayTrack 2 with the service paused on another list starts track 2, while a
                // pause on this list leaves it paused.
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not playback started, so autoplay is tried once.
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }

                boolean sameList = currentPlaylist.sameAs(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Runs the cache sync once the screen has both its list and the cache service.
     */
    private void startCacheSync() {
        if (currentPlaylist != null && audioCacheService != null) {
            // Only the newest sync may finish, so an older result cannot overwrite a newer one.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean isNewBadHtml(String url) {
        // A null URL never counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        // Clearing the task and item here keeps a later state save from restarting the fetch.
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            // Posted to the handler created with the activity, so the dialog calls run on the main
            // thread. showingTrackInfo is set before showDialog so onPrepareDialog fills the
            // sheet.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_LOADING);
                    fillTrackInfo(trackItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem trackItem, StreamInfo streamInfo) {
        String shoutcast;

        // The sentinel from StreamInfo.empty() is compared by reference and treated like null.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String delim = System.getProperty("line.separator");

            // For example, item "Radio" with stream name "Jazz" gives "Radio", two line breaks and
            // "Jazz"; an empty stream name leaves just "Radio".
            trackInfoTitle = streamInfo.getName().length() > 0
                    ? trackItem.name + delim + delim + streamInfo.getName() : trackItem.name;

            // Five lines: online or offline status, current and total listeners, peak, maximum and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(delim)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.totalListeners))).append(delim)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(delim)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(delim)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = trackItem.name;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // A different list in the service is left alone and not replaced. When the lists
                // are the same but do not match, the service's current track is carried over to
                // the new list.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.sameAs(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.currentIndex();

                    // The service list's current index is trusted only if its item is the
                    // service's current item; otherwise the item is looked up in the new list,
                    // first as an item and then by path.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = playlist.indexOf(item);

                            if (index == -1) {
                                index = playlist.indexOf(item.path);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that stays -1 or falls outside the new list leaves its selection as
                    // it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrent(index);
                    }
                }

                // The new list takes over the service's playback state before replacing the
                // service's list.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to the top of the list when nothing was saved.
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {

            // The first fully visible row; NO_POSITION, for example with an empty list, is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    // Playback state and current track are stored as well; restoreListPosition
                    // reads back only the list index.
                    if (currentPlaylist != null) {
                        editor.putString(PREF_PLAYER_STATE, currentPlaylist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position given in onCreateContextMenu; -1 means it is not one
        // of this activity's items.
        int menuId = item.getItemId();

        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {

            // gettingTrackInfo must be set before showDialog because onPrepareDialog reads it to
            // start the fetch.
            case MENU_GROUP_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.get(menuId);

                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_TRACK_LOADING);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound may take two grants: write-settings first, then the storage
                    // permission checked in setOrRequestPermission.
                    if (canWriteSettings()) {
                        setOrRequestPermission(PERMISSION_REQUEST_RINGTONE, menuId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, menuId);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setOrRequestPermission(PERMISSION_REQUEST_NOTIFICATION, menuId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, menuId);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setOrRequestPermission(PERMISSION_REQUEST_ALARM, menuId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, menuId);
                    }
                }
                break;

            case MENU_GROUP_SHARE_TRACK:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.get(menuId);

                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            String title = description.length() == 0
                                    ? getString(R.string.listening_to, AppLabel.getText(this, appLabelResId))
                                    : description;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads a remote, non-live track and then plays it through a PendingIntent. The
            // intent carries the playlist id, the manager's action prefix, the title and a second
            // PendingIntent that reloads the playlist file.
            case MENU_GROUP_DOWNLOAD:
                // download the item and play it once downloaded
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.get(menuId);

                    if (audioItem != null && audioItem.isRemoteItem() && !audioItem.type.isLive()) {
                        // Separate request codes keep the two PendingIntents distinct, since
                        // Android matches PendingIntents without looking at their extras.
                        int requestForPendingIntent = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.name;

                        Intent playIntent = new Intent("com.ixlerel.dev5820.app759719.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, menuId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.ixlerel.dev5820.app759719.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.ixlerel.dev5820.app759719.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1590582989_cf8155f4a4_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev5820.app759719.extra.TITLE", title);
                        }

                        Intent loadIntent = Audioplayer_1590582989_cf8155f4a4_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlerel.dev5820.app759719.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestForPendingIntent,
                                playIntent, 0);

                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a service intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.path, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent(ACTION_DOWNLOAD_AUDIO, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.path);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", EVENT_VALUE_PLAY, ITEM_LABEL);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Background download of a remote, non-live track, with autoplay off.
            case MENU_GROUP_DOWNLOAD_BG:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.get(menuId);

                    if (audioItem != null && audioItem.isRemoteItem() && !audioItem.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(ACTION_DOWNLOAD_AUDIO, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.path);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.path);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection is ignored.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.get(menuId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.path);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_AUTO:
                playTrack(menuId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", EVENT_VALUE_PLAY, ITEM_LABEL);
                break;

            // Pause and stop act only when the service plays this list and the position can be
            // selected.
            case MENU_GROUP_PAUSE:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.sameAs(audioService.getPlaylist()) && currentPlaylist.canSelect(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.sameAs(audioService.getPlaylist()) && currentPlaylist.canSelect(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restart seeks to the start when this list is playing, and resets the cache count for
            // the track's path whenever the cache service is bound; the rows redraw if anything
            // changed.
            case MENU_GROUP_RESTART:
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;

                    if (currentPlaylist.sameAs(audioService.getPlaylist()) && currentPlaylist.canSelect(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemCount(currentPlaylist.pathAt(menuId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemCount(currentPlaylist.pathAt(menuId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE_DOWNLOAD:
                // Deletes the downloaded copy, directly when the cache service is bound and
                // through a service intent otherwise.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.get(menuId);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(ACTION_DELETE_AUDIO, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.path);
                            startService(intent);
                        } else {
                            audioCacheService.deleteAudio(audioItem.path);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

        // play it
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", EVENT_VALUE_PLAY, ITEM_LABEL);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the menu only for a valid position; each entry's item id is that position, which
        // onContextItemSelected reads back.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.get(position);

            if (item != null) {
                menu.setHeaderTitle(item.name);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void setRingtone(int track, int ringtoneType) {
        // Checks run in order (storage mounted, list present, valid index, not live, ringtone only
        // on phones), and each failure shows its own toast.
        if (isStorageMounted()) {
            final Playlist playlist = this.currentPlaylist;

            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(track) ? playlist.get(track) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the list's asset folder and the
                        // RingtoneManager type; it reports back through the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev5820.app759719.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlerel.dev5820.app759719.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev5820.app759719.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the stored request type; a grant sets the matching sound for
        // pendingTrack.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clean up
        pendingType = -1;
        pendingTrack = -1;
    }

    private void startRefreshSpinner() {

        // With no menu item yet, the request is remembered in spinRefreshWhenMenuReady and
        // carried out by onCreateOptionsMenu.
        spinRefreshWhenMenuReady = refreshItem == null;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshSpinner() {

        // Collapsing also drops any spin still waiting for the menu.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        spinRefreshWhenMenuReady = false;
    }

    /**
     * Runs in the background, matching each track's cache entry against file presence, network
     * settings and the service's playback, and reports whether any row needs redrawing. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audioplayer_1590582989_cf8155f4a4 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.currentPlaylist;
            boolean itemsChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run, so a setting that changes mid-run applies to the next sync.
                boolean cacheKept = NetworkUtils.isCacheKept();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With a bound service the current track can be found. It is the service's item
                // when both play the same list, and AudioItem.empty() otherwise.
                if (activity.audioService != null) {
                    boolean sameList = activity.currentPlaylist.sameAs(activity.audioService.getPlaylist());
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = activity.currentPlaylist.size();

                    // The loop also stops when a newer sync or onStop cancels this one.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.get(i);

                        if (item != null) {
                            String path = item.path;
                            boolean matchesCurrent = item.isSameItem(current);

                            if (activity.audioCacheService.isItemAvailable(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                // A pinned entry loses its pin when caching is off or its file is
                                // gone. A downloaded, unpinned entry is pinned if the file is kept
                                // and present, and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cacheKept && activity.isCachedFilePresent(cacheItem.filename))) {
                                        activity.audioCacheService.setItemPinned(path, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheKept && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued entries start downloading when downloads are allowed, for
                                // remote, non-live tracks only.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemoteItem() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.path);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) && (!sameList || !matchesCurrent)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (sameList && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only pins and downloaded entries are reconciled;
                    // continue skips entries that need no change, so they do not set itemsChanged.
                    int length = activity.currentPlaylist.size();

                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.get(i);

                        if (item != null) {
                            String path = item.path;

                            if (activity.audioCacheService.isItemAvailable(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                if (cacheItem.pinned) {
                                    if (cacheKept && activity.isCachedFilePresent(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(path, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheKept && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }

            return itemsChanged;
        }

        @Override
        protected final void onPostExecute(Boolean itemsChanged) {
            // The rows redraw only when something changed and the task was not cancelled.
            if (!isCancelled() && itemsChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app759719.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev5820.app759719.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's list, so another
            // list's playback never changes these controls.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.ixlerel.dev5820.app759719.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state extra must name an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the position to 0:00.
                    case Preparing:
                        // update now playing text
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the position; a real title is blanked, while a no_track text
                    // stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs the full refresh, which sets the duration and restarts the seek
                    // bar updater.
                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app759719.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }

                // Position in milliseconds, in the same unit as the seek bar.
                int millis = intent.getIntExtra("com.ixlerel.dev5820.app759719.extra.SEEK_POSITION", 0);

                seekBar.setProgress(millis);

                setCurrentTime(TimeFormat.format(millis));

            } else if ("com.ixlerel.dev5820.app759719.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while the service is stopped and a real title is
                // shown, new text is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.ixlerel.dev5820.app759719.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev5820.app759719.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service gets the new list only if it has none or the same one
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().sameAs(currentPlaylist));

                // Modes are read before the switch and then applied to the new list, so the saved
                // shuffle and repeat choices carry over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audioplayer_1590582989_cf8155f4a4_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Order matters: the service sync, list setup, indicators and file save come
                    // before the service handover and the UI refresh.
                    syncServicePlaylist(currentPlaylist);

                    setupList();

                    updateIndicators();

                    savePlaylistToFile();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover as a loaded list, without the file save (the expand request
                // already asked for one) and without a UI refresh.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().sameAs(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audioplayer_1590582989_cf8155f4a4_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    setupList();

                    updateIndicators();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even if no list was delivered.
                stopRefreshSpinner();
            } else if ("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev5820.app759719.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only an expansion failure stops the spinner; other error statuses leave it
                    // as it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
