/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are acted on as they arrive in onStartCommand. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so other components can
 * poll progress through the static readers. Results go out as local broadcasts carrying the file
 * name, the playlist id or the status name. A playlist that loads or expands successfully becomes
 * the static currentPlaylist, which later expand and save requests act on, and AudioService is
 * told about it.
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

public class Audioplayer_1590582428_d0c9d395e9_PlaylistManager extends IntentService
{
	/**
	 * Both request actions and broadcast actions use this prefix, while the EXTRA keys below use a
	 * different prefix string.
	 */
	final static String ACTION_PREFIX = "com.ixlerel.dev5820.app759719.Audioplayer_1590582428_d0c9d395e9.PlaylistManager.";
	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	final static String EXTRA_FILENAME = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.TITLES_RES_ID"; 
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	final static String EXTRA_STATUS = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.PLAYLIST_ID";
	
	final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	final static String PREFS_FILE = "com.ixlerel.dev5820.app759719.Audioplayer_1590582428_d0c9d395e9.PlaylistManager";
	final static String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance and carries over from a load request
	 * to later expand or save requests; it is read and written without synchronization.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy write or read these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1590582428_d0c9d395e9_PlaylistManager()
	{
		super("Audioplayer_1590582428_d0c9d395e9_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Without this factory's explicit 0, a load intent lacking the max-age extra falls back to the
	 * one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590582428_d0c9d395e9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		// A max age of 0 disables the staleness check, so the file is always loaded
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is
	 * fresh. Otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND, or leaves
	 * the caller's LOADING status on a plain cancel. Storing the PlaylistFile in the field lets
	 * cancel and onDestroy reach it mid-load.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist p = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			try {
				// Remember the current time to compute the file's age
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, fileName);
				// Was loading cancelled or did it fail?
				if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Ignore the loaded contents
					if(playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {				
					
					// Is file fresh or stale?
					long fileAge = now - playlistFile.timestamp;
					// Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms
					// ago is STALE. A timestamp in the future gives a negative age and is also
					// STALE. A max age of zero or less skips the check.
					if(maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent publishes
						// it as currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast.
	 * The SAVING status set next is what stops onDestroy from aborting a save in progress.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if(p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(p);
		if(playlistFile != null) {
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Static and based on SharedPreferences, so any component with a ContextWrapper can read the
	 * worker's progress. It returns UNKNOWN when nothing has been stored. Stored strings come from
	 * name(), so valueOf matches them only while the enum constant names stay the same.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Every transition updates the field and then commits to preferences synchronously on the
	 * calling thread, so the static readers see the new value at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit(); 
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this, as every caller
	 * here does.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EXTRA_STATUS, status.name());

		if(fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets code outside this class replace the shared playlist used by later expand and save
	 * requests.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Is the current playlist being expanded?
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is a playlist being loaded or expanded?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		// Reads the persisted status rather than the field, so it works from outside the service
		// instance.
		PlaylistStatus status = readStatus(cw); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is a playlist being saved or expanded?
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this being set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Ask running operations to stop as soon as possible, unless a save is in progress
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
		}
		// The expander is cancelled whatever the status, unlike the file, which is spared while
		// saving.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so isLoadingOrExpanding
				// reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(fileName != null && !"".equals(fileName)) {
					Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
					// Was loading or expanding cancelled?
					if(cancelled || playlistFile != null && playlistFile.isCancelled() ||
								expander != null && expander.isCancelled()) {
						// Cancellation is checked before the result, so a cancel reports
						// CANCELLED_LOADING even if loadPlaylist returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(p != null) {
						if(p != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = p;
							bcastIntent.putExtra(EXTRA_FILENAME, fileName);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
						// The status here is whatever loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored even when there is no current playlist; it is then replaced
				// by ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				if(currentPlaylist != null) {
					final String sourcePlaylistId = currentPlaylist.id;
					// All four array resource ids are preconditions: with the default 0,
					// getStringArray finds no resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name leaves it on, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// Catches a CANCEL that arrived while this intent was still waiting in the
					// queue.
					if(cancelled) {
						// Playlist expansion cancelled after intent was placed on to the queue
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if(currentPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							// Stored in the field before expand runs, so a cancel from
							// onStartCommand or onDestroy can interrupt it.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								// The expanded playlist inherits the source's buffer size,
								// shuffle, repeat and wifi-lock settings.
								playlistExpander.bufferSize = currentPlaylist.bufferSize;
								playlistExpander.shuffle = currentPlaylist.shuffle;
								playlistExpander.repeat = currentPlaylist.repeat;
								playlistExpander.wifiLockEnabled = currentPlaylist.wifiLockEnabled;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Was the playlist expansion cancelled?
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						// Saving follows the expanded broadcast, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
				// no current playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as each intent arrives, before it is queued, so a
			// cancel reaches work already running on the worker. It sets the flag, aborts the file
			// and expander, and asks the service to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included; onHandleIntent treats that one as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
