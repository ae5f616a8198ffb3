/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts plus a status string persisted in
 * SharedPreferences. Other components read that persisted status through the static helpers,
 * without an instance. A load reads a file, rejects it when too old, unmarshals it, then stores it
 * in the static currentPlaylist and passes it to AudioService. An expand builds a new playlist
 * from four string-array resources, copying the current playlist's settings, and can then save it.
 * A cancel is handled in onStartCommand on the main thread, which aborts the file or expander
 * currently held in the volatile fields.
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

public class Audioplayer_1590582741_08c80514e9_PlaylistManager extends IntentService {
	/**
	 * Also the SharedPreferences file name. Action and broadcast names start with this plus a dot;
	 * the EXTRA_ names do not.
	 */
	static final String PLAYLISTMANAGER_BASENAME = "com.ixlerel.dev5820.app759719.Audioplayer_1590582741_08c80514e9.PlaylistManager";
	static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app759719.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String ACTION_LOAD = "com.ixlerel.dev5820.app759719.Audioplayer_1590582741_08c80514e9.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ixlerel.dev5820.app759719.Audioplayer_1590582741_08c80514e9.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ixlerel.dev5820.app759719.Audioplayer_1590582741_08c80514e9.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ixlerel.dev5820.app759719.Audioplayer_1590582741_08c80514e9.PlaylistManager.action.CANCEL";
	static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app759719.Audioplayer_1590582741_08c80514e9.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app759719.Audioplayer_1590582741_08c80514e9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app759719.Audioplayer_1590582741_08c80514e9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app759719.Audioplayer_1590582741_08c80514e9.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app759719.Audioplayer_1590582741_08c80514e9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Key inside the PLAYLISTMANAGER_BASENAME preferences file; the value is the enum constant's
	 * name.
	 */
	static final String LAST_STATUS_CACHE_KEY = "STATUS";
	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// other fields
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread to abort work in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Only ever set to true, by onStartCommand; onHandleIntent checks it after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled = false;
	// BroadcastManager to broadcast notifications locally
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Max age 0 turns off the freshness check in loadPlaylist; an intent without this extra gets
	 * the one-day default (86400000 ms) instead.
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1590582741_08c80514e9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The prefix of the actions and broadcasts. The status itself is stored under
	 * PLAYLISTMANAGER_BASENAME without the trailing dot.
	 */
	public static String getActionPrefix() {
		return PLAYLISTMANAGER_BASENAME + ".";
	}
    
    public Audioplayer_1590582741_08c80514e9_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audioplayer_1590582741_08c80514e9_PlaylistManager");
    }
    
    // Cache status and persist it
    private void setStatus(PlaylistStatus status) {
		// The field is set before persisting because broadcastError and the NOT_LOADED broadcast
		// send the in-memory status, so every caller sets the status before broadcasting.
		this.status = status;
		saveStatus(LAST_STATUS_CACHE_KEY, status); // save the new status
    }
    
    // Persist a status under the given key
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_BASENAME, Context.MODE_PRIVATE);
		if(prefs != null) {
		  SharedPreferences.Editor editor = prefs.edit();
		  if(editor != null) {
		  	editor.putString(key, status.name());
		  	// commit writes synchronously, so a readStatus call made after this returns sees the
		  	// new value. The value stays until the next setStatus, even after the service ends.
		  	editor.commit();
		  }
		}
    }
    
    // Read last status
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	// UNKNOWN is returned when the key has never been written.
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PLAYLISTMANAGER_BASENAME, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(LAST_STATUS_CACHE_KEY)) {
    		String statusName = prefs.getString(LAST_STATUS_CACHE_KEY, PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException for a stored name that matches no
    		// PlaylistStatus constant.
    		ret = PlaylistStatus.valueOf(statusName);
    	}
    	return ret;
    }
    
    // Loads a playlist file
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist ret = null;
    	
		// Stored in the field rather than a local so that onStartCommand and onDestroy can set
		// ABORT on it while load runs.
		playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null) {
    	   try {
    		  // Taken before the load, so the time spent loading does not count toward the file's
    		  // age.
    		  long now = System.currentTimeMillis();
    		  // load it
	          playlistFile.load(this, filename);
	          // A cancel returns null without changing the status, so it stays at whatever the
	          // caller set (LOADING).
	          if(playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	          // A null return here is classified later by onHandleIntent: a cancel becomes
	          // CANCELLED_LOADING, and a failure sends NOT_LOADED with ERROR_LOADING.
	          if(playlistFile.isCancelled() ||
	        		  playlistFile.hasFailed()) return ret;
	          // check freshness
	          long age = now - playlistFile.timestamp;
	          // reject stale file
	          if(maxAgeMillis > 0 &&
	        		  (age < 0 || age > maxAgeMillis)) {
	        	// we're done here
	        	setStatus(PlaylistStatus.STALE);
	        	// Example: maxAgeMillis 86400000 with a timestamp 90000000 ms old gives age > max,
	        	// so STALE and null. A timestamp in the future (age < 0) is also stale.
	        	return ret;
	          }
	          // try to unmarshal it
	          ret = playlistFile.toPlaylist(this);
	          // we're done
	          setStatus(PlaylistStatus.FRESH);
	          // AudioService gets the playlist before onHandleIntent sends the LOADED broadcast.
	          AudioService.onPlaylistLoaded(ret);
	       } catch(FileNotFoundException e) {
	    	   // This catch must stay before IOException, because FileNotFoundException is its
	    	   // subclass and would otherwise be reported as ERROR_LOADING.
	    	   setStatus(PlaylistStatus.NOT_FOUND);
	       } catch (IOException e) {
	    	   e.printStackTrace();
	    	   setStatus(PlaylistStatus.ERROR_LOADING);
	       }
        }

        return ret;
    }
    
    // Saves a given playlist file
    private void savePlaylist(Playlist pls, String filename) {
    	// A null playlist, a null filename or an empty filename skips the write and falls through
    	// to ERROR_SAVING plus an error broadcast.
    	if(pls != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(pls);
	    	if(playlistFile == null)
	    		return;
	    	try {
	    		playlistFile.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(filename); // notify UI
	    		// The return skips the error path below; only an IOException or a rejected
	    		// argument reaches it.
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    // Send the ERROR broadcast
    private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status the caller set last, so the receiver learns the reason (for
		// example NOT_FOUND versus CANCELLED_LOADING).
		bi.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			bi.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Local broadcasts reach only receivers registered in this process.
		localBroadcastManager.sendBroadcast(bi);
    }
    
    // Call the PLAYLIST_SAVED callback
    private void broadcastPlaylistSaved(String filename) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_PLAYLIST_SAVED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(bi);
    }

    // Getters of current playlist
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    // Setters of current playlist
    static void setCurrentPlaylist(Playlist pls) {
    	currentPlaylist = pls;
    }
    
    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * component. After a process death mid-load they still report LOADING.
     */
    static boolean isExpanding(ContextWrapper ctx) {
    	return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus lastStatus = readStatus(ctx);
    	return (   lastStatus == PlaylistStatus.LOADING
    			|| lastStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus lastStatus = readStatus(ctx);
    	return (   lastStatus == PlaylistStatus.SAVING
    			|| lastStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A file being written is never cancelled here; only a pending or running load is.
    	// The expander is cancelled whatever the status.
    	if(status != PlaylistStatus.SAVING)
    		if(playlistFile != null &&
    				(playlistFile.isPending() || playlistFile.isRunning())) {
    			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
    		}
    	if(playlistExpander != null &&
   				(playlistExpander.isPending() || playlistExpander.isRunning())) {
   			playlistExpander.cancel();
   		}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is recorded even for an empty filename, which is then changed to
            	// ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L);
                if(filename != null && !"".equals(filename)) {
                	Playlist pls = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation is checked after the load and takes precedence over any result,
                	// even a successfully loaded playlist.
                	if(cancelled ||
                			(playlistFile != null && playlistFile.isCancelled()) ||
                			(playlistExpander != null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		return;
                	}
                	if(pls != null) {
    					if (pls != null) {
    						Intent bi = new Intent();
    						bi.setAction(BROADCAST_PLAYLIST_LOADED);
    						bi.addCategory(Intent.CATEGORY_DEFAULT);
    						// currentPlaylist is updated before the broadcast, so receivers
    						// calling getCurrentPlaylist get the new playlist.
    						currentPlaylist = pls;
    						bi.putExtra(EXTRA_FILENAME, filename);
    						bi.putExtra(EXTRA_PLAYLIST_ID, pls.id);
    						localBroadcastManager.sendBroadcast(bi);
    					}
                		return;
                	}
                }else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS carries
                // STALE, NOT_FOUND or ERROR_LOADING.
                Intent bi = new Intent();
                bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_STATUS, status.name());
                bi.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(bi);
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expands the static playlist left by an earlier load or expand; this intent
            	// carries no playlist of its own.
            	Playlist pls = currentPlaylist; // use the currently loaded playlist
            	if(pls == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String plsid = pls.id;
            	Playlist newplaylist = null;
            	// fetch arguments
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the filename is not empty and the extra is true. A null filename
                // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                	    "".equals(filename) ? false :
                		!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? false : true; // default is false
                // check for cancellation
            	if(cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, pls.id);
            		return;
            	}else if(pls != null) {
            		// expand current playlist
            		Resources res = getResources();
            		if(res != null) {
            			// Kept in the field so a cancel arriving on the main thread can reach the
            			// expansion while it runs.
            			playlistExpander = new Playlist.PlaylistExpander(pls.id, pls.title);
                		if(playlistExpander != null) {
                			String[] files = res.getStringArray(filesResId);
                			String[] titles = res.getStringArray(titlesResId);
                			String[] descriptions = res.getStringArray(descriptionsResId);
                			String[] types = res.getStringArray(typesResId);
                   			// Copies the playback settings so the expanded playlist keeps the
                   			// source's buffer size, shuffle, repeat and wifi lock.
                   			playlistExpander.bufferSize = pls.bufferSize;
                   			playlistExpander.shuffle = pls.shuffle;
                   			playlistExpander.repeat = pls.repeat;
                   			playlistExpander.wifiLockEnabled = pls.wifiLockEnabled;
                   			newplaylist = playlistExpander
                   						  .expand(files, titles, descriptions, types)
                   						  .build();
                		}
            		}
            	}
            	// check for cancellation caused elsewhere
            	if(playlistExpander != null &&
            			playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, plsid);
            		return;
            	}

               	if(newplaylist != null) {
            		// done
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService receives the new playlist before the EXPANDED broadcast
            		// replaces currentPlaylist.
            		AudioService.onPlaylistExpanded(newplaylist);
            		// notify through broadcast
					if (newplaylist != null) {
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newplaylist;
						bi.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
						localBroadcastManager.sendBroadcast(bi);
					}
            		// The status then moves on from EXPANDED to SAVING and to SAVED or
            		// ERROR_SAVING, and a separate broadcast follows.
            		if(saveAfterExpanding)
            			savePlaylist(newplaylist, filename);
            	}else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, plsid);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves the static current playlist. With none loaded, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(Audioplayer_1590582741_08c80514e9_PlaylistManager.currentPlaylist,
            				 intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            
            }
        }
    }
    
    // Handles the cancel action and stops the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as the intent arrives, so a cancel reaches a load or
    	// expansion in progress instead of waiting in the worker queue.
    	if(intent != null &&
    			ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if(playlistFile != null)
    			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
    		if(playlistExpander != null)
    			playlistExpander.cancel();
    		stopSelf();
    	}
    	// The CANCEL intent is still passed to super and queued, and onHandleIntent takes no
    	// action for it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
