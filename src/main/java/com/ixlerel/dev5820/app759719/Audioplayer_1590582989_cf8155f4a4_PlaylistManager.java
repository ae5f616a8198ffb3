/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change is written to shared preferences,
 * so other components can query progress through the static readStatus helpers without binding to
 * the service. The static currentPlaylist carries state between requests: a successful load sets
 * it, expand reads and replaces it, and save writes it out. Cancel requests are handled in
 * onStartCommand on the main thread, which sets flags that the worker thread checks after loading
 * or expanding.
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

public class Audioplayer_1590582989_cf8155f4a4_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager broadcastManager;
	/**
	 * 24 * 60 * 60 * 1000 fits in an int. It is used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_STALE_TIME = 24 * 60 * 60 * 1000; // 86400000 millis == 1 day
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ACTION_CANCEL sets this, and nothing here clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * This is static so the playlist outlives the service instance, which stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because it requires maxAge >
	 * 0. The file is loaded however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1590582989_cf8155f4a4_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in saveStatus, or status reads and writes go to
		// different files.
		SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1590582989_cf8155f4a4_PlaylistManager() {
		super("Audioplayer_1590582989_cf8155f4a4_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader points at the PlaylistFile that is writing the file, so it is not
		// set to abort.
		if (status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued. Because of that, a cancel reaches the
		// flags while an earlier intent is still being handled on the worker thread.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued. When it reaches onHandleIntent, it falls into the
		// empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		/*
		* Figure out which method to call based on the attached action
		*/
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, a max age of one day applies.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_STALE_TIME);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAge);
				// Cancellation wins over a loaded result. A playlist that was read is discarded,
				// and CANCELLED_LOADING is broadcast.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(p != null) {
					if(p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load. A failed or stale
						// load leaves the previous playlist in place.
						currentPlaylist = p;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// EXTRA_STATUS says why: STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// loadPlaylist has already set the status to explain why the result was null.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String id;
				Playlist p = null;

				Playlist toExpand = currentPlaylist;
				if(toExpand != null) {
					id = toExpand.id;
					// A missing extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException. An expand intent therefore needs all four array
					// ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If saving is requested, savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else if(toExpand != null) {
						Resources res = getResources();
						if(res != null) {
							// The expander is stored in the field so that onStartCommand and
							// onDestroy can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
							if(expander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expanded playlist inherits the playback settings of the
								// playlist it replaces.
								expander.bufferSize = toExpand.bufferSize;
								expander.shuffle = toExpand.shuffle;
								expander.repeat = toExpand.repeat;
								expander.wifiLockEnabled = toExpand.wifiLockEnabled;
								p = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else if(p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before listeners receive the
						// expanded broadcast.
						AudioService.onPlaylistExpanded(p);
						if(p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if(saveAfterExpanding) {
							// Saving runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(p, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					return;
				}
				// no playlist loaded that could be expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled file, and the status tells these
	 * cases apart. On success it also hands the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel this returns null and leaves the status at LOADING for the caller.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
					// which is greater than maxAge, so the result is STALE.
					long age = time - loader.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p == null || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now refers to this save, which is what onDestroy checks before
		// aborting.
		loader = new Playlist.PlaylistFile(p);
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each change is persisted immediately so readStatus in other components matches this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5820.app759719.Audioplayer_1590582989_cf8155f4a4.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously before returning, so a status read right after
				// setStatus sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries whatever status the caller set just before calling this. Callers must
	 * set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent b = new Intent();
		b.setAction(BROADCAST_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			b.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(b);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent b = new Intent();
		b.setAction(BROADCAST_PLAYLIST_SAVED);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(b);
	}
}
