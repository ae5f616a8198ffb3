/*
 * Runs an Android service that keeps an in-memory map of audio items keyed by source URL,
 * downloads audio into it, and saves, loads and merges whole cache files through helper services.
 * Requests arrive as onStartCommand actions or as direct calls from bound clients, and the service
 * starts FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater to do the work.
 * Their results come back as local broadcasts, which four inner receivers registered in onCreate
 * turn into map updates and this service's own AudioCache broadcasts. Shared state ties the steps
 * together: the current map and its file name, the in-flight save and load names, the pending
 * download set, and an active download count that keeps the service in the foreground. A static
 * registry of maps by file name lets the saver and loader exchange maps with this service by name.
 */
package com.ixlerel.dev5820.app759719;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach these methods through the ServiceBinder made in onBind, and most public item
 * methods forward to the current AudioCacheMap. They return empty results while the map is null,
 * which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Each receiver is created and registered in onCreate only while its field is null, and is
	 * unregistered and nulled in onDestroy, so a non-null field means that receiver is registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URLs whose downloads this service is tracking. The set is made lazily and reset to null when
	 * it empties, and isPending reads null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads holding the service in the foreground. It rises in
	 * startDownloadForeground, falls in onDownloadFinished, and is clamped at zero, which is when
	 * foreground ends.
	 */
	private int activeDownloadCount;
	/**
	 * Wall-clock millis compared by hasUnsavedChanges: a status change stamped after the last
	 * confirmed save means the current map needs saving.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the cache file the current map belongs to. It stays empty until switchFile or a load
	 * selects a file, and an empty name makes startSaver and loadCache return without work.
	 */
	private String currentFilename = "";
	/**
	 * Name of the save in flight, or empty when there is none. startSaver skips a second save of
	 * the same name, and the saver receiver accepts results only for this name.
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight, or empty when there is none. loadCache skips a repeat request
	 * for it, and the loader receiver clears it on LOADED, CANCELLED or a non-merge error.
	 */
	private String loadingFilename;
	/**
	 * A load to start once the running save reports saved, cancelled or error; loadCache clears it
	 * when it starts that same file.
	 */
	private String pendingLoadFilename = "";
	/**
	 * Attached to each map this service creates or adopts, so a deletion inside the map is
	 * reported as DELETED, or as an error broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String fileName, String filePath, boolean result) {
			if (result) {
				broadcastDeleted(fileName, filePath);
			} else {
				broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Created with capacity 1024 when the service object is built. onCreate replaces it if it is
	 * null or the shared EMPTY map, and onDestroy sets it to null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);
	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Installed as the statusListener of the current map. Each item status change stamps
	 * lastChangeTime, then goes out as a local STATUS_CHANGE broadcast with the enum name and key,
	 * and then reaches the optional statusListener field.
	 */
	private AudioCacheApi.StatusListener broadcastStatusListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheStatus newStatus) {
			// Record the time of the change to decide whether a save is required.
			updateLastChangeTime();

			// Notify local listeners
			Intent localIntent = new Intent();
			localIntent.setAction("com.ixlerel.dev5820.app759719.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.STATUS", newStatus.name());
			localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.FILE", fileName);
			localBroadcastManager.sendBroadcast(localIntent);

			// Notify local listeners thru an object that implements the StatusListener interface.
			if (AudioCacheService.this.statusListener != null) {
				AudioCacheService.this.statusListener.onStatusChanged(fileName, newStatus);
			}
		}
	};

	/**
	 * The item setters forward to the current map and do nothing while no map exists.
	 */
	public final void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setItemStatus(key, status);
		}
	}

	public final void setItemStatusAt(String fileName, int position, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setItemStatusAt(fileName, position, status);
		}
	}

	public final void setItemCount(String fileName, int count) {
		if (cache != null) {
			cache.setItemCount(fileName, count);
		}
	}

	public final void setItemPinned(String key, boolean pinned) {
		if (cache != null) {
			cache.setItemPinned(key, pinned);
		}
	}

	/**
	 * The getters return an empty string instead of null while no map exists.
	 */
	public final String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	public final String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	/**
	 * The path of the named file in the cache directory under the app's files.
	 */
	public final String getCachedFilePath(String filename) {
		// Uses the static directory helper rather than the current map, so it still gives a path
		// after onDestroy has cleared the map.
		return new File(AudioCacheMap.cacheDirectory(this), filename).getAbsolutePath();
	}

	public final boolean isStored(String key) {
		if (cache != null) {
			return cache.isStored(key);
		}
		return false;
	}

	public final boolean isItemAvailable(String key) {
		if (cache != null) {
			return cache.isItemAvailable(key);
		}
		return false;
	}

	/**
	 * Falls back to CacheItem.empty(), so callers get an item object even when there is no map.
	 */
	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them had unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set first, because the receiver registrations below and every broadcast method
		// use this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
		// The map and the network checks keep the application context for callers without one.
		AudioCacheMap.init(this);
		NetworkUtils.init(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The builder later names the same
		// "audio_cache" id, which NotificationCompat ignores on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, and no badge, lights or vibration, so
			// frequent progress updates stay quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Check that our cache instance has been initialized.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);
		}

		// Start listening for download status changes.
		cache.statusListener = broadcastStatusListener;

		// Start the download status receiver.
		if (downloaderReceiver == null) {

			// Downloader results arrive as local broadcasts, and these five actions match the five
			// branches of FileDownloaderReceiver.
			IntentFilter statusFilter = new IntentFilter("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.DOWNLOADED");
			statusFilter.addAction("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.DOWNLOADING");
			statusFilter.addAction("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.PROGRESS");
			statusFilter.addAction("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.CANCELLED");
			statusFilter.addAction("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.ERROR");
			// Each broadcast here carries CATEGORY_DEFAULT, and an intent matches a filter only if
			// the filter lists all of the intent's categories.
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, statusFilter);
			}
		}

		// Start the audio cache saver receiver.
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev5820.app759719.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ixlerel.dev5820.app759719.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ixlerel.dev5820.app759719.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// A newly registered saver receiver starts with no save in flight, so the first
				// startSaver for any name goes ahead.
				savingFilename = "";
			}
		}

		// Start the audio cache loader receiver.
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Likewise, no load is in flight, so the first loadCache for any name goes ahead.
				loadingFilename = "";
			}
		}

		// Start the audio cache updater receiver.
		if (updaterReceiver == null) {
			// Updater results finish downloads that were recorded into a cache file other than the
			// current one.
			IntentFilter updateFilter = new IntentFilter("com.ixlerel.dev5820.app759719.AudioCacheUpdater.broadcast.SAVED");
			updateFilter.addAction("com.ixlerel.dev5820.app759719.AudioCacheUpdater.broadcast.CANCELLED");
			updateFilter.addAction("com.ixlerel.dev5820.app759719.AudioCacheUpdater.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save, so that save's SAVED result is not
		// received here and lastSaveTime is not updated.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// savingFilename was just cleared, so the guard cannot skip this save. startSaver
		// registers the current map under its name before cache is nulled below, which keeps the
		// map reachable for the saver.
		saveCurrentIfChanged();
		// The map stays in the static registry after this, so its listeners are detached to stop
		// it calling back into a destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Parse the intent action.
		String action = intent.getAction();

		// Start the service.
		if (action.equals("com.ixlerel.dev5820.app759719.AudioCache.action.START")) {
			// Nothing to do.
		}

		// Save the cache to persistent storage.
		else if (action.equals("com.ixlerel.dev5820.app759719.AudioCache.action.SAVE_CACHE")) {
			// Falls back to the current file when the extra is absent or empty. If neither is set,
			// fileName stays null or empty and startSaver returns without starting a saver.
			String fileName = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					fileName = currentFilename;
				}
			}
			// With ONLY_IF_CHANGED set, the save runs only if a change followed the last confirmed
			// save. For example, a change at 5000 ms and a save at 4000 ms leads to a save; a save
			// at 6000 ms means it is skipped.
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev5820.app759719.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		}

		// Load the cache from persistent storage.
		else if (action.equals("com.ixlerel.dev5820.app759719.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					fileName = currentFilename;
				}
			}
			// Goes through the same fallback as a save; an empty name makes loadCache return.
			loadCache(fileName);
		}

		// Update the status of an item in the cache.
		else if (action.equals("com.ixlerel.dev5820.app759719.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		}

		// Download an audio file to the cache.
		else if (action.equals("com.ixlerel.dev5820.app759719.AudioCache.action.DOWNLOAD")) {
			// AUTOPLAY_INTENT is passed on to the downloader and fired by the receiver when the
			// DOWNLOADED result arrives.
			String fromUrl = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app759719.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app759719.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app759719.extra.AUTOPLAY_INTENT");
			startDownload(fromUrl, overwrite, autoplay, autoplayIntent);
		}

		// Delete a file from local storage.
		else if (action.equals("com.ixlerel.dev5820.app759719.AudioCache.action.DELETE")) {
			String fromUrl = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI");
			deleteAudio(fromUrl);
		}

		// Don't restart the service if the system kills it.
		return START_NOT_STICKY;
	}

	/**
	 * Returns the text after the last '/' or, only when there is no '/', after the last '\\'. For
	 * example "/data/cache/a1.mp3" gives "a1.mp3", and a string with no separator comes back
	 * whole.
	 */
	private String extractFileName(String filePath) {
		if (filePath == null) {
			return "";
		}
		String result = filePath;
		int index = filePath.lastIndexOf('/');
		if (index < 0) {
			index = filePath.lastIndexOf('\\');
		}
		if (index >= 0) {
			result = result.substring(index + 1);
		}
		return result;
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	private void updateLastChangeTime() {
		lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * lastSaveTime is stamped when the saver reports SAVED, not when the save starts, so a change
	 * made while a save is running counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	private void updateLastSaveTime() {
		lastSaveTime = System.currentTimeMillis();
	}

	/**
	 * Built once and reused, so each progress update changes only the text and progress.
	 * setOnlyAlertOnce keeps repeated notify calls from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * As a set it ignores duplicates, so a DOWNLOADING broadcast for a URL that startDownload
	 * already added leaves a single entry.
	 */
	private void addPendingDownload(String fromUrl) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUrl);
	}

	private void removePendingDownload(String fromUrl) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUrl);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * A null set or a null URL both read as not pending.
	 */
	final boolean isPending(String fromUrl) {
		return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
	}

	/**
	 * Every call posts under the same notification id, so concurrent downloads share one ongoing
	 * notification while the counter tracks how many are active.
	 */
	private void startDownloadForeground(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * When the last active download ends, the map is saved if it changed and the notification is
	 * removed. The clamp keeps surplus finish events from driving the count below zero: one start
	 * followed by two finishes leaves 0, not -1.
	 */
	private void onDownloadFinished() {
		activeDownloadCount--;
		if (activeDownloadCount <= 0) {
			activeDownloadCount = 0;
			saveCurrentIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Used for downloads that belong to a cache file other than the current one, and all three
	 * strings must be non-empty. The original broadcast's extras, including AUTOPLAY and
	 * AUTOPLAY_INTENT, are copied first, and then the file, key and path extras are set over them.
	 */
	private void startUpdaterDownloaded(String filename, String fromUrl, String toPath, Intent intent) {
		if (filename != null && !filename.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && toPath != null && !toPath.isEmpty()) {

			// Let the updater record the download in the cache file it belongs to.
			Intent service = new Intent("com.ixlerel.dev5820.app759719.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null) {
				service.putExtras(intent.getExtras());
			}
			service.putExtra("com.ixlerel.dev5820.app759719.extra.AUDIO_CACHE_FILENAME", filename);
			service.putExtra("com.ixlerel.dev5820.app759719.extra.KEY", fromUrl);
			service.putExtra("com.ixlerel.dev5820.app759719.extra.PATH", toPath);
			// Started as a foreground service, so on API 26 and later the updater must call
			// startForeground soon after it starts.
			ContextCompat.startForegroundService(this, service);
		}
	}

	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev5820.app759719.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.ERROR_MESSAGE", errorMessage);
		localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Sends ERROR with an empty FILE and no message extra, so listeners learn only that something
	 * failed.
	 */
	final void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev5820.app759719.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.FILE", "");
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Process-wide registry of maps keyed by cache file name, created on first registration. The
	 * saver is given only a file name, so the map it should save has to be findable here.
	 * selectCache and finishMerge also read maps back from it.
	 */
	private static Map<String, AudioCacheMap> cachesByName;

	/**
	 * Capacity passed to each new AudioCacheMap made by this service.
	 */
	static int defaultCapacity() {
		return 1024;
	}

	/**
	 * A null map removes the entry, and a null or empty name is ignored. The checks are needed
	 * because ConcurrentHashMap rejects null keys and values.
	 */
	public static void registerCache(String fileName, AudioCacheMap cacheMap) {
		// Validate where possible.
		if (fileName == null || fileName.length() <= 0) {
			return;
		}

		// Initialize the map structure as required.
		if (cachesByName == null) {
			cachesByName = new ConcurrentHashMap<>();
		}

		// Run the request.
		if (cachesByName != null) {
			if (cacheMap != null) {
				cachesByName.put(fileName, cacheMap);
			} else {
				cachesByName.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when the name is unknown.
	 */
	public static AudioCacheMap findCache(String fileName) {
		// Validate where possible.
		if (fileName == null || fileName.length() <= 0) {
			return null;
		}

		// Run the request.
		if (cachesByName != null) {
			return cachesByName.get(fileName);
		}

		// Give up if we reached here.
		return null;
	}

	/**
	 * Records in private preferences that a file to be merged was absent, under "notfound_" plus
	 * its name. mergeAndDelete reads this flag and skips the file when it is set. apply writes the
	 * change asynchronously.
	 */
	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Set in onCreate. All broadcasts and receiver registrations go through it, so this traffic
	 * stays within the app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Returns without work for an empty key, a null map, or a key whose save is already running.
	 */
	private void startSaver(String key, AudioCacheMap cacheMap) {
		// Validate where possible.
		if (key == null || key.length() <= 0) {
			return;
		}

		if (cacheMap == null) {
			return;
		}

		// Do not restart a save that is currently in progress for this key.
		if (key.equals(savingFilename)) {
			return;
		}

		// Hand the map over to the saver service by registering it under its file name.
		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		// Registered before the saver starts, so the map is in place by the time the saver looks
		// it up by name.
		registerCache(key, cacheMap);
		intent.putExtra("com.ixlerel.dev5820.app759719.extra.FILENAME", key);
		// Set before starting the saver; the saver receiver clears it on SAVED, CANCELLED or ERROR
		// for this name.
		savingFilename = key;
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}

	/**
	 * If no map is registered for fileName, an empty map is made, registered and loaded, and when
	 * LOADED arrives selectCache runs again and finds it. If a map is registered, it is adopted
	 * with this service's listeners, and with merge the current map's entries are copied into it
	 * first. In both cases currentFilename becomes fileName.
	 */
	private void selectCache(String fileName, boolean merge) {
		AudioCacheMap found = findCache(fileName);
		if (found == null) {
			cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);
			cache.statusListener = broadcastStatusListener;
			registerCache(fileName, cache);
			loadCache(fileName);
		} else {
			found.deleteListener = deleteListener;
			found.statusListener = broadcastStatusListener;
			if (merge) {
				if (cache != null && found != cache) {
					// found receives the current map's entries; how conflicts are settled is up to
					// mergeFrom.
					found.mergeFrom(cache);
				}
			}
			cache = found;
		}
		currentFilename = fileName;
	}

	/**
	 * fileName must not be null, since it is dereferenced before any check.
	 */
	public final void switchFile(String fileName) {
		// Validate where possible.
		if (fileName.length() <= 0) {
			return;
		}

		if (cache != null) {
			// Ignore the call for redundant requests to switch files.
			if (fileName.equals(currentFilename)) {
				return;
			}

			// If there's no currently-active cache yet, we carry over
			// states from the cache we're switching from.
			if (currentFilename == null || currentFilename.length() <= 0) {
				selectCache(fileName, true);
			} else {
				// The outgoing map is registered and saved under its own name before selectCache
				// replaces the cache field.
				registerCache(currentFilename, cache);
				saveCache(currentFilename);
				selectCache(fileName, false);
			}
		} else {
			// With no map at all, as after onDestroy, nothing is saved and the new file's map is
			// either adopted or created and loaded.
			selectCache(fileName, false);
		}
	}

	/**
	 * Starts AudioCacheLoader with a plain startService. The result comes back through
	 * AudioCacheLoaderReceiver, which clears loadingFilename.
	 */
	final void loadCache(String fileName) {
		// Validate where possible.
		if (fileName == null || fileName.length() <= 0) {
			return;
		}

		// Ignore the call if this file is already being loaded.
		if (fileName.equals(loadingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixlerel.dev5820.app759719.extra.FILENAME", fileName);
		loadingFilename = fileName;
		startService(intent);

		// A queued load for this same file is now running, so the queue is cleared.
		if (fileName.equals(pendingLoadFilename)) {
			pendingLoadFilename = "";
		}
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set. On LOADED, finishMerge
	 * folds that file into the current map and deletes it; on FILE_NOT_FOUND the name is flagged
	 * so later calls skip it. fileName must not be null.
	 */
	public final void mergeAndDelete(String fileName) {
		// Validate where possible.
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sp != null) {
					notFound = sp.getBoolean("notfound_" + fileName, false);
				}
			}

			// Ignore the request if the file was already not found.
			// Ignore the call if this is the current cache.
			if (!notFound && !fileName.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixlerel.dev5820.app759719.extra.FILENAME", fileName);
				intent.putExtra("com.ixlerel.dev5820.app759719.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Takes the map registered under fileName, merges the current map into it, makes it the
	 * current map, and re-registers it under currentFilename. For example, with current "a" and
	 * merged "b": b's map gains a's entries, becomes the cache, is registered as "a", and "b" is
	 * deleted, flagged and unregistered. Returns false when no map is registered under fileName.
	 */
	private boolean finishMerge(String fileName) {
		// Validate the arguments; the current cache is never merged into itself.
		if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFilename)) {
			return false;
		}

		AudioCacheMap cacheMap = findCache(fileName);
		if (cacheMap != null) {
			if (cacheMap != null) {
				cacheMap.deleteListener = deleteListener;
				cacheMap.statusListener = broadcastStatusListener;
				if (cacheMap != cache && cache != null) {
					cacheMap.mergeFrom(cache);
				}
				cache = cacheMap;
				registerCache(currentFilename, cache);
			}

			// Delete the merged file from storage.
			File storedFile = getFileStreamPath(fileName);
			String path = storedFile.getAbsolutePath();
			if (storedFile.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
					@Override
					public final void onResult(boolean result) {
						// Nothing to do.
					}
				}).execute(new String[]{path});
			}
			// Flagged whether or not the file still existed, so a later mergeAndDelete of the same
			// name is skipped.
			AudioCacheService.markNotFound(this, fileName);

			// Forget about this file now.
			if (fileName != null && fileName.length() > 0) {
				// The merged name must be dropped from the registry, or a later selectCache for it
				// would adopt the map that is now current.
				if (cachesByName != null) {
					cachesByName.remove(fileName);
				}
			}

			return true;
		}

		return false;
	}

	final void broadcastLoaded(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev5820.app759719.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev5820.app759719.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Called when downloads finish and in onDestroy. It does nothing while no change has followed
	 * the last confirmed save.
	 */
	private void saveCurrentIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Returns true when the URL is already pending, already stored with its file on disk, or a
	 * download was started. Returns false for no map, an empty URL or no network. The pending
	 * check comes first, so repeated calls never start a second download for the same URL.
	 */
	public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUrl)) {
			return true;
		}

		// Validate the argument.
		if (cache == null || fromUrl == null || fromUrl.length() <= 0) {
			return false;
		}

		// If the item is already in the map...
		if (!overwrite && cache.isStored(fromUrl)) {
			String filePath = cache.getFilePath(fromUrl);
			File f = new File(filePath);
			if (f.exists()) {
				cache.setItemStatus(fromUrl, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUrl, filePath);
				return true;
			}
		}

		// Checked after the cache hit, so cached audio is still reported as ready while offline.
		if (!NetworkUtils.isAvailable()) {
			return false;
		}

		// Foreground starts before the downloader, and activeDownloadCount rises here. It falls in
		// onDownloadFinished when a tracked download reports DOWNLOADED, CANCELLED or ERROR.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		startDownloadForeground(notification);

		cache.setItemStatus(fromUrl, CacheItem.CacheStatus.QUEUED);

		// Ensure that a storage folder exists for audio contents.
		String cacheDirectory = cache.getCacheDirectory();
		new File(cacheDirectory).mkdirs();

		// Assign the item a file path in the cache.
		String filePath = cache.generateFilePath(fromUrl);
		cache.setItemPath(fromUrl, filePath);

		// Start a downloader for the current item using the audio type.
		Intent service = new Intent(this, FileDownloader.class);
		service.putExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI", fromUrl);
		service.putExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH", cache.getFilePath(fromUrl));
		service.putExtra("com.ixlerel.dev5820.app759719.extra.ACCEPT_HEADER", "audio/*");
		service.putExtra("com.ixlerel.dev5820.app759719.extra.AUTOPLAY", autoplay);
		// The current file name goes with the request, so the receiver can tell whether a result
		// belongs to the map that is current when it arrives, which may differ after switchFile.
		service.putExtra("com.ixlerel.dev5820.app759719.extra.AUDIO_CACHE_FILENAME", currentFilename);
		service.putExtra("com.ixlerel.dev5820.app759719.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			service.putExtra("com.ixlerel.dev5820.app759719.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		service.putExtra("com.ixlerel.dev5820.app759719.extra.OVERWRITE", overwrite);
		ArrayList<String> unacceptable = new ArrayList<>();
		unacceptable.add("text/html");
		service.putStringArrayListExtra("com.ixlerel.dev5820.app759719.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(service);
		// Added only after the downloader has been started; the DOWNLOADING broadcast adds it
		// again without effect.
		addPendingDownload(fromUrl);

		return true;
	}

	final void broadcastDownloaded(String fromUrl, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev5820.app759719.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI", fromUrl);
		localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastAlreadyInCache(String fileUrl, String filePath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev5820.app759719.AudioCache.broadcast.ALREADY_IN_CACHE");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI", fileUrl);
		localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Requires a map, a non-empty stored URL and available network. It returns true whenever those
	 * hold, before the asynchronous delete finishes and even when the stored path is empty. On a
	 * successful delete, or when the file is already gone, the item is unpinned and set READY, but
	 * only a successful delete sends DELETED.
	 */
	public final boolean deleteAudio(final String fileUrl) {
		if (cache != null && fileUrl != null && fileUrl.length() > 0
				&& NetworkUtils.isAvailable() && cache.isStored(fileUrl)) {
			final String filePath = cache.getFilePath(fileUrl);
			if (filePath != null && filePath.length() > 0) {
				File destinationFile = new File(filePath);
				if (destinationFile.exists()) {

					// Completion will be detected in the callback.
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						@Override
						public final void onResult(boolean deleteSucceeded) {
							if (deleteSucceeded) {
								cache.setItemPinned(fileUrl, false);
								cache.setItemStatus(fileUrl, CacheItem.CacheStatus.READY);
								broadcastDeleted(fileUrl, filePath);
							} else {
								broadcastErrorMessage(fileUrl, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					fileDeleteTask.execute(new String[]{filePath});

				} else {
					cache.setItemPinned(fileUrl, false);
					cache.setItemStatus(fileUrl, CacheItem.CacheStatus.READY);
				}
			}

			return true;
		}

		return false;
	}

	final void broadcastDeleted(String fileUrl, String filePath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev5820.app759719.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI", fileUrl);
		localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Shorthand for a download without overwrite or autoplay.
	 */
	public final boolean download(String fromUrl) {
		return startDownload(fromUrl, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * sets the status and lowers the foreground count.
	 */
	public final void cancelDownload(String fromUrl) {
		if (cache != null && fromUrl != null) {
			if (fromUrl.length() > 0) {
				CacheItem.CacheStatus status = cache.getItemStatus(fromUrl);
				// Only attempt cancellation if the item is QUEUED or DOWNLOADING.
				if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
					Intent service = new Intent("com.ixlerel.dev5820.app759719.FileDownloader.action.CANCEL",
							null,
							getApplicationContext(),
							FileDownloader.class);
					service.putExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI", fromUrl);
					service.putExtra("com.ixlerel.dev5820.app759719.extra.TIMESTAMP", System.currentTimeMillis());
					service.putExtra("com.ixlerel.dev5820.app759719.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(service);
				}
			}
		}
	}

	/**
	 * Events are applied when they belong to the current file or when the current map already
	 * knows the URL. A download started under another file therefore still updates the current map
	 * if that map has the item.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Check whether the event relates to the current cache map.
			String cacheFilename = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.AUDIO_CACHE_FILENAME");
			// A null or different file name means the download was requested for another cache
			// file, for example before a switchFile.
			boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

			if ("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isCurrent || cache.isItemAvailable(fromUrl)) {

						String filePath = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH");
						cache.setItemStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADING);

						// Add to the pending downloads.
						addPendingDownload(fromUrl);

						Intent localIntent = new Intent();
						localIntent.setAction("com.ixlerel.dev5820.app759719.AudioCache.broadcast.DOWNLOADING");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI", fromUrl);
						localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH", filePath);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			if ("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isCurrent || cache.isItemAvailable(fromUrl)) {

						String filePath = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH");
						// Pinned on completion; deleteAudio unpins the item again.
						cache.setItemPinned(fromUrl, true);
						cache.setItemStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app759719.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app759719.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is ignored, and the download is
									// still recorded.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Nothing to do.
								}
							}
						}

						// Read before the removal, because removePendingDownload changes what
						// isPending returns. The foreground count drops only when this service was
						// tracking the download.
						boolean removedAnyPending = isCurrent || isPending(fromUrl);
						removePendingDownload(fromUrl);
						broadcastDownloaded(fromUrl, filePath);
						if (removedAnyPending) {
							onDownloadFinished();
						}
					}

					// A download for another cache file is recorded by the updater.
					if (!isCurrent) {
						String filePath = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH");
						// Runs even when the current map also applied the event above, so the
						// owning cache file records the download as well.
						startUpdaterDownloaded(cacheFilename, fromUrl, filePath, intent);
					}
				}
			}
			if ("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isCurrent || cache.isItemAvailable(fromUrl)) {

						// Show a notification.
						long bytesDownloaded = intent.getLongExtra("com.ixlerel.dev5820.app759719.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.ixlerel.dev5820.app759719.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH");
						String fileName = "";
						if (filePath != null) {
							fileName = extractFileName(filePath);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) totalBytes, (int) bytesDownloaded, false)
								.build();
						// Posting under the foreground notification's id updates that notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isCurrent || cache.isItemAvailable(fromUrl)) {

						cache.setItemStatus(fromUrl, CacheItem.CacheStatus.CANCELLED);
						// Releases the foreground count only for downloads this service was
						// tracking or that belong to the current file.
						if (isCurrent || isPending(fromUrl)) {
							removePendingDownload(fromUrl);
							onDownloadFinished();
						}
					}
				}
			}
			if ("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isCurrent || cache.isItemAvailable(fromUrl)) {

						cache.setItemStatus(fromUrl, CacheItem.CacheStatus.ERROR);
						// Sends the downloader's message when there is one; otherwise
						// broadcastError sends a bare ERROR with no file.
						String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.ixlerel.dev5820.app759719.AudioCache.broadcast.ERROR");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.ERROR_MESSAGE", errorMessage);
							localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.FILE", fromUrl);
							localBroadcastManager.sendBroadcast(localIntent);
						} else {
							broadcastError();
						}
						if (isCurrent || isPending(fromUrl)) {
							removePendingDownload(fromUrl);
							onDownloadFinished();
						}
					}
				}
			}
		}
	}

	/**
	 * Results for any name other than savingFilename are ignored, so a stale result cannot clear
	 * the guard for another save. Each outcome clears the guard and then starts a queued load, if
	 * there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extended data from the Intent.
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app759719.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(savingFilename)) {
						// Only SAVED stamps lastSaveTime. After CANCELLED or ERROR the map still
						// counts as changed, so the next save-if-changed tries again.
						updateLastSaveTime();
						Intent localIntent = new Intent();
						localIntent.setAction("com.ixlerel.dev5820.app759719.AudioCache.broadcast.SAVED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.ixlerel.dev5820.app759719.extra.FILENAME", fileName);
						localBroadcastManager.sendBroadcast(localIntent);
						savingFilename = "";
						// May now proceed with the pending load request, if any.
						if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
							loadCache(pendingLoadFilename);
							// Cleared here too, because loadCache returns early without clearing
							// it when that file is already loading.
							pendingLoadFilename = "";
						}
					}
				}
			} else if ("com.ixlerel.dev5820.app759719.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(savingFilename)) {
						broadcastCancelled(fileName);
						savingFilename = "";
						// May now proceed with the pending load request, if any.
						if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
							loadCache(pendingLoadFilename);
							pendingLoadFilename = "";
						}
					}
				}
			} else if ("com.ixlerel.dev5820.app759719.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(savingFilename)) {
						broadcastError();
						savingFilename = "";
						// May now proceed with the pending load request, if any.
						if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
							loadCache(pendingLoadFilename);
							pendingLoadFilename = "";
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extended data from the Intent.
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.ixlerel.dev5820.app759719.extra.MERGE_AND_DELETE", false);
					// A merge result is applied only when finishMerge found the loaded map, and it
					// is announced under the merged file's name.
					if (merge) {
						if (finishMerge(fileName)) {
							updateLastChangeTime();
							broadcastLoaded(fileName);
						}
					} else {
						// Only apply the result if it is for the current cache file or the load
						// this service asked for.
						if (fileName.equals(currentFilename) || fileName.equals(loadingFilename)) {
							// Finds the map registered for this name and copies the previous
							// current map into it, if the two differ.
							selectCache(fileName, true);
							if (fileName.equals(pendingLoadFilename)) {
								pendingLoadFilename = "";
							}
							updateLastChangeTime();
							broadcastLoaded(fileName);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFilename)) {
					broadcastCancelled(fileName);
					loadingFilename = "";
				}
			} else if ("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.ixlerel.dev5820.app759719.extra.MERGE_AND_DELETE", false);
				// A missing merge file is flagged, so later mergeAndDelete calls for it are
				// skipped; markNotFound ignores a null or empty name.
				if (merge) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.ixlerel.dev5820.app759719.extra.MERGE_AND_DELETE", false);
				// Errors during a merge load are not reported, and the file is not flagged, so a
				// later mergeAndDelete tries it again.
				if (!merge) {
					if (fileName != null && fileName.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Finishes downloads that the updater recorded into another cache file: it fires autoplay,
	 * sends DOWNLOADED, and releases the foreground count if the download was still tracked.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extended data from the Intent.
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app759719.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0) {
					String filePath = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app759719.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app759719.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Nothing to do.
							}
						}
					}
					// If the current map also held the item, FileDownloaderReceiver has already
					// removed it from pending and lowered the count, so here only DOWNLOADED is
					// sent. This avoids releasing the count twice.
					if (isPending(fromUrl)) {
						removePendingDownload(fromUrl);
						broadcastDownloaded(fromUrl, filePath);
						onDownloadFinished();
					} else {
						broadcastDownloaded(fromUrl, filePath);
					}
				}
			} else if ("com.ixlerel.dev5820.app759719.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isPending(fromUrl)) {
						removePendingDownload(fromUrl);
						onDownloadFinished();
					}
				}
			} else if ("com.ixlerel.dev5820.app759719.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isPending(fromUrl)) {
						removePendingDownload(fromUrl);
						onDownloadFinished();
					}
				}
			}
		}
	}
}
