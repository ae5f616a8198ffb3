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

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread, handling
 * one intent at a time. Progress is published twice: as a STATUS value in shared preferences, read
 * by other components through readStatus(), and as local broadcasts whose actions start with
 * getActionPrefix().
 */
public class Audioplayer_1590582866_f8c9cdbc7b_PlaylistManager extends IntentService {
	/** Name of the shared preferences and prefix of the actions and broadcasts. */
	private static final String TAG = "com.ixlerel.dev5820.app759719.Audioplayer_1590582866_f8c9cdbc7b.PlaylistManager",
		/** Broadcast: the playlist in the indicated file has been loaded. */
		BROADCAST_PLAYLIST_LOADED = TAG+".broadcast.PLAYLIST_LOADED",
		/** Broadcast: the playlist in the indicated file has not been loaded, the status is included. */
		BROADCAST_PLAYLIST_NOT_LOADED = TAG+".broadcast.PLAYLIST_NOT_LOADED",
		/** Broadcast: expanding of the indicated playlist completed. */
		BROADCAST_PLAYLIST_EXPANDED = TAG+".broadcast.PLAYLIST_EXPANDED",
		/** Broadcast: saving of the playlist completed. */
		BROADCAST_PLAYLIST_SAVED = TAG+".broadcast.PLAYLIST_SAVED",
		/** Broadcast: details of an error or a cancellation. */
		BROADCAST_ERROR = TAG+".broadcast.ERROR",
		/** Action: load indicated file with given maximum age. */
		ACTION_LOAD = TAG + ".action.LOAD",
		/** Action: expand current playlist with the track resources included. */
		ACTION_EXPAND = TAG + ".action.EXPAND",
		/** Action: save the current playlist in indicated file. */
		ACTION_SAVE = TAG + ".action.SAVE",
		/** Action: cancel loading, expanding, or saving. */
		ACTION_CANCEL = TAG + ".action.CANCEL";
	/** Prefix of the extra keys. */
	private static final String EXTRAS_TAG = "com.ixlerel.dev5820.app759719.PlaylistManager";
	/** Extra values for intents and broadcast intents. */
	private static final String EXTRA_STATUS = EXTRAS_TAG + ".extra.STATUS",
		EXTRA_MAX_AGE_MILLISECS = EXTRAS_TAG + ".extra.MAX_AGE_MILLISECS",
		EXTRA_FILENAME = EXTRAS_TAG + ".extra.FILENAME",
		EXTRA_PLAYLIST_ID = EXTRAS_TAG + ".extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRAS_TAG + ".extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRAS_TAG + ".extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_TAG + ".extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRAS_TAG + ".extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_TAG + ".extra.SAVE_AFTER_EXPANDING";
	/** Shared preferences key of the stored status. */
	private static final String PROP_STATUS = "STATUS";
	/** Used to pass the (current) playlist between components without putting it into intent extras. */
	private static Playlist currentPlaylist;
	/**
	 * Default maximum age of a stored playlist file when the load intent doesn't
	 * include one. Older files are treated as stale.
	 */
	private static final long INITIAL_MAX_AGE_MILLISECS = 24*60*60*1000;//1 day
	
	/** Sends the local broadcast intents. */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Current status code. Is used to tune reaction to cancellation requests and 
	 * to communicate the state to activities and other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The store used by the latest load or save operation.
	 * @see com.ixlerel.dev5820.app759719.Playlist.PlaylistFile
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	/**
	 * The expander used by the latest expand operation.
	 * @see com.ixlerel.dev5820.app759719.Playlist.PlaylistExpander
	 */
	private volatile Playlist.PlaylistExpander expander;
	/** 
	 * Stores the cancellation state. Is set to true if onStartCommand() is called with the 
	 * ACTION_CANCEL argument.
	 */
	private volatile boolean cancelled;	
	
	public Audioplayer_1590582866_f8c9cdbc7b_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audioplayer_1590582866_f8c9cdbc7b_PlaylistManager");
	}
	
	/**
	 * Creates an intent for loading, but does *not* start the service. The file age is
	 * not checked for intents created here.
	 * 
	 * @param context
	 * @param filename name of the playlist file
	 * 
	 * @return The intent. startService(intent) should follow.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = 
			new Intent(
				ACTION_LOAD, 
				null, 
				context, 
				Audioplayer_1590582866_f8c9cdbc7b_PlaylistManager.class
			);
		loadIntent.putExtra(
			EXTRA_FILENAME, 
			filename
		);
		// Zero disables the age check in loadPlaylist(). Only an intent without this extra gets
		// the one-day default in onHandleIntent().
		loadIntent.putExtra(
			EXTRA_MAX_AGE_MILLISECS, 
			0L
		);
		
		return loadIntent;
	}
	/**
	 * Loads the playlist from indicated file and sets the status accordingly.
	 *  
	 * @param filename the name of the playlist file.
	 * @param maxAgeMillisecs maximum age of the stored file. Zero or less disables the check.
	 * 
	 * @return the restored playlist, or null if the file is stale, loading was cancelled or failed
	 * 
	 * @see #status
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {	
		playlistStore = new Playlist.PlaylistFile();
		Playlist loadedPlaylist = null;
		
		if (playlistStore != null) {
			// FileNotFoundException is a subclass of IOException, so its catch has to stay first
			// or NOT_FOUND would never be set.
			try {
				// The time is taken before load() runs, so the time spent reading the file doesn't
				// count towards its age.
				final long reloadTimestamp = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled load that throws nothing returns null and leaves the status as the
				// caller set it; a failed one sets ERROR_LOADING.
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
					// compare the current time to the stored timestamp to verify or discard the loaded object
					final long fileAgeMillisecs = (reloadTimestamp - playlistStore.timestamp);
					// Example: with the default maximum of 86,400,000 ms, a file stored 25 hours
					// earlier is 90,000,000 ms old and is discarded as STALE. A negative age, from
					// a stored timestamp later than now, also counts as stale unless the check is
					// disabled.
					if ( (maxAgeMillisecs <= 0) || 
						 ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))
					) {
						// restore the playlist from the stored object
						loadedPlaylist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent() publishes the playlist and
						// sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} 
					else {
						setStatus(PlaylistStatus.STALE);//expired and discarded
						return loadedPlaylist;
					}
				}
				return loadedPlaylist;
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	/** Reads the STATUS shared preferences property and returns the currently indicated value. 
	  * Used to check for status changes outside the PlaylistManager.
	  * 
	  * @param context shared preferences source to read from.
	  * @return whatever was written to shared preferences by this class before, 
	  * 	UNKNOWN if nothing was written
	  */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Returns UNKNOWN when this class has never written a status.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(
				TAG,
				Context.MODE_PRIVATE
			);
		if ((prefs != null) && (prefs.contains(PROP_STATUS))) {
			result = 
				PlaylistStatus.valueOf(
					prefs.getString(
						PROP_STATUS,
						PlaylistStatus.UNKNOWN.name()
					)
				);
		}
		
		return result;
	}
	/**
	 * @return the prefix of the actions and broadcasts of this service. For BroadcastReceiver filters.
	 */
	public final static String getActionPrefix() {
		// The trailing dot lets receivers match every action and broadcast name by prefix.
		return (TAG+".");
	}
	/** Sets the current playlist.
	  * 
	  * @param currentPlaylist
	  * 
	  * @see #currentPlaylist
	  */
	static final void setCurrentPlaylist(final Playlist currentPlaylist) {
		// Static, so the playlist is shared by every component in the process and outlives any
		// single service instance.
		Audioplayer_1590582866_f8c9cdbc7b_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/** Saves the playlist in the indicated file and sends the SAVED broadcast, or the 
	  * ERROR broadcast if it can't be saved.
	  * 
	  * @param thePlaylist
	  * @param filename
	  */
	private void savePlaylist(final Playlist thePlaylist, final String filename) {
		// A null playlist, or a null or empty file name, skips saving and ends in ERROR_SAVING
		// with an ERROR broadcast.
		if ((thePlaylist != null) && (filename != null) && (!("".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(thePlaylist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;//success
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// get here if the file can't be saved.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError() sends the current status, so setStatus() has to come before it.
		broadcastError(filename, null);
	}
	/**
	 * Sets the internal and shared preference version of the status to the indicated value.
	 * 
	 * @param newStatus This value is saved to shared preferences.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// status is volatile because onDestroy() reads it on the main thread while the worker
		// thread writes it.
		status = newStatus;
		saveStatus(PROP_STATUS, newStatus);
	}
	/**
	 * Sends a broadcast intent to confirm saving is complete.
	 * 
	 * @param filename the name of the playlist file that was saved 
	 */
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Writes back the new value of the key indicated.
	 * @param key
	 * @param newStatus
	 */
	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs =
			getSharedPreferences(
				TAG,
				Context.MODE_PRIVATE
			);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					key,
					newStatus.name()
				);
				// commit() writes synchronously, so readStatus() in other components sees the new
				// value once this returns. It runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast with the current status, so the user can be notified. 
	 * Covers cancellations as well as errors.
	 * 
	 * @param filename File name of the playlist file that has a problem, may be null.
	 * @param id Id of the playlist that was expanding, may be null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	/** Getter for other components to access the playlist data without intent extras.
	  * 
	  * @return The current playlist.
	  */
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/** Checks the stored status to find out whether a Playlist is being expanded.
	  * 
	  * @param context The calling Activity, Service, or BroadcastReceiver.
	  * @return Boolean signaling whether the stored status is PlaylistStatus.EXPANDING.
	  */
	static final boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	/** Checks the stored status to find out whether a file is being loaded, 
	  * or a Playlist is being expanded.
	  * 
	  * @param context The calling Activity, Service, or BroadcastReceiver.
	  * @return Boolean signaling whether the stored status is LOADING or EXPANDING
	  */
	static final boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}
	/** Checks the stored status to find out whether a file is being saved, 
	  * or a Playlist is being expanded.
	  * 
	  * @param context The calling Activity, Service, or BroadcastReceiver.
	  * @return Boolean signaling whether the stored status is SAVING or EXPANDING
	  */
	static final boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}
	/**
	 * <p>{@inheritDoc}</p>
	 * 
	 * <p>Sets up the broadcastManager.</p>
	 * 
	 * @see #broadcastManager
	 */
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast goes through this manager, so only receivers in the same process get
    	// them.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * <p>{@inheritDoc}</p>
     * 
     * <p>Cancels loading and expanding operations that are still running.</p>
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
    	// A running save is left to finish. Only a pending or running load is asked to stop.
    	if (// if not saving
    		(
    			(status != PlaylistStatus.SAVING) && 
    			(playlistStore != null)
    		) && 
    		// and the store's load is still pending or running
    		(
    			(playlistStore.isPending()) || 
    			(playlistStore.isRunning())
    		)
    	) {
    		playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
    	}

    	if (
    		(expander != null) && 
    		(
    			(expander.isPending()) || 
    			(expander.isRunning())
    		)
    	) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
	/**
	 * <p>{@inheritDoc}</p>
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread. Intents are handled one after another, so a load, expand or
		// save never overlaps another.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = 
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						INITIAL_MAX_AGE_MILLISECS
					);
				Playlist thePlaylist = null;
				if ((filename != null) && (!("".equals(filename)))) {
					thePlaylist = 
						loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// don't overwrite the cancelled status for this instance
				if ((cancelled) || 
					((playlistStore != null) && (playlistStore.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))
				) {
					// Checked after loadPlaylist() returns, so a cancellation during the load
					// replaces FRESH, STALE or NOT_FOUND. cancelled is only ever set to true,
					// never back to false.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (thePlaylist != null) {
					//status had already been set as FRESH in loadPlaylist() 
					if (thePlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers calling
						// getCurrentPlaylist() get the loaded one.
						setCurrentPlaylist(thePlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {//failure or stale file
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn the reason from the status left by loadPlaylist(), such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// the playlist to expand is the current one, it isn't passed in the intent
				final Playlist theSourcePlaylist = currentPlaylist;
				// A null current playlist ends in ERROR_EXPANDING, with a broadcast that has
				// neither a file name nor an id.
				if (theSourcePlaylist != null) {
					final String theSourceId = theSourcePlaylist.id;
				
					final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResId = 
						intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 
							0
						);
					final int trackTypesResId = 
						intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 
							0
						);
					
					final String theTargetFilename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is set and the file name isn't empty.
					final boolean saveAfterExpanding = 
						(
							(!("".equals(theTargetFilename))) && 
							(
								intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false
								)
							)
						);
					Playlist theTargetPlaylist = null;
					
					// A cancellation that arrived before this intent ran skips building the
					// expander altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, theSourcePlaylist.id);
						return;
					} else if (theSourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = 
								new Playlist.PlaylistExpander(
									theSourcePlaylist.id,
									theSourcePlaylist.title
								);
							if (expander != null) {
								String[] fileNames = 
									resources.getStringArray(trackFilesResId);
								String[] displayNames = 
									resources.getStringArray(trackTitlesResId);
								String[] descriptions = 
									resources.getStringArray(trackDescriptionsResId);
								String[] trackTypes = 
									resources.getStringArray(trackTypesResId);
								expander.bufferSize = theSourcePlaylist.bufferSize;
								expander.shuffle = theSourcePlaylist.shuffle;
								expander.repeat = theSourcePlaylist.repeat;
								expander.wifiLockEnabled = theSourcePlaylist.wifiLockEnabled;
								theTargetPlaylist = expander.expand(
									fileNames, 
									displayNames, 
									descriptions, 
									trackTypes
								).build();
							}
						}
					}
					// don't overwrite the cancelled status for this instance
					if (
						(expander != null) && (expander.isCancelled())
					) {
						// A cancellation during expand() wins over any result: the target playlist
						// is neither published nor saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, theSourceId);
						return;
					}
					if (theTargetPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(theTargetPlaylist);
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so receivers read the expanded playlist
						// through getCurrentPlaylist().
						setCurrentPlaylist(theTargetPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, theTargetPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
						if (saveAfterExpanding) {
							// The save happens after the EXPANDED broadcast. If it fails, it sends
							// its own ERROR broadcast.
							savePlaylist(theTargetPlaylist, theTargetFilename);
						}
					} else {//failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, theSourceId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
				);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if ( (intent != null) && 
	    	(ACTION_CANCEL.equals(intent.getAction()))
	    ) {
	    	// onStartCommand() runs on the main thread, before the intent is queued. This lets a
	    	// cancel reach an operation that is still running, where a queued cancel would wait
	    	// until that operation had finished.
	    	cancelled = true;
	    	// flag the running operations for interruption, then stop the service
	    	if (playlistStore != null) {
	    		playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}
	    	stopSelf();
    	}
        // The cancel intent is still queued, and reaches onHandleIntent() as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
