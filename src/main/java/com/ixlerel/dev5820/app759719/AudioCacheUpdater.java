/*
 * An IntentService that records one cache entry as downloaded. For SET_DOWNLOADED it reads the
 * stored cache map from the named file into a new AudioCacheMap, sets the key's path, pinned flag
 * and DOWNLOADED status, and writes the map back. It reports the result as a SAVED, CANCELLED or
 * ERROR local broadcast that carries the request's extras. As in AudioCacheSaver, onStartCommand
 * runs on the main thread, moves the service to the foreground on Android O and later, and cancels
 * the running task on CANCEL, while onHandleIntent runs on the worker thread. The load and the
 * save each get their own CancelSignal through the volatile currentTask field, which is cleared
 * once each step finishes.
 */
package com.ixlerel.dev5820.app759719;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Shared between the worker thread, which sets it before the load and before the save, and the
     * main thread, which cancels it; it is null between steps, so a CANCEL affects only a load or
     * save in progress.
     */
    private volatile CacheTask currentTask;
    /**
     * Tracks whether a stopForeground is still owed after startForeground in onStartCommand.
     */
    private boolean foreground;
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AudioCacheUpdater.channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mgr.createNotificationChannel(channel);
        }
    }

    /**
     * Copies the request's extras into the broadcast so that receivers can match the reply to the
     * request.
     */
    private void sendCancelled(Intent intent) {
        Intent intentResponse = new Intent();
        intentResponse.setAction("com.ixlerel.dev5820.app759719.AudioCacheUpdater.broadcast.CANCELLED");
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            intentResponse.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(intentResponse);
    }

    /**
     * Copies the extras only when they exist, so every validation failure still broadcasts ERROR
     * even for a request with no extras.
     */
    private void sendError(Intent intent) {
        Intent intentResponse = new Intent();
        intentResponse.setAction("com.ixlerel.dev5820.app759719.AudioCacheUpdater.broadcast.ERROR");
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            intentResponse.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(intentResponse);
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        if (this.foreground) {
            stopForeground(true);
            this.foreground = false;
        }
        super.onDestroy();
    }

    /**
     * Only SET_DOWNLOADED does any work, and every early exit breaks out of the labelled block so
     * that the foreground cleanup at the end still runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app759719.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path must each be non-empty; the first one that is missing
                // sends ERROR, and nothing is read or written.
                if (filename == null || filename.length() <= 0) {
                    sendError(intent);
                    break handle;
                }
                String key = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.KEY");
                if (key == null || key.length() <= 0) {
                    sendError(intent);
                    break handle;
                }
                String path = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.PATH");
                if (path == null || path.length() <= 0) {
                    sendError(intent);
                    break handle;
                }
                AudioCacheMap ac = new AudioCacheMap();
                // load the stored cache map
                CacheTask task = currentTask = new CancelSignal();
                // FileNotFoundException is caught before IOException, which it extends, so a
                // missing file continues to the update with the map as constructed, while any
                // other read failure sends ERROR.
                try {
                    ac.load(this, filename, task);
                    // A cancelled load stops before any change is made or saved.
                    if (task.isCancelled()) {
                        sendCancelled(intent);
                        currentTask = null;
                        break handle;
                    }
                    currentTask = null;
                } catch (FileNotFoundException e) {
                    // a missing file is ignored
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(intent);
                    currentTask = null;
                    break handle;
                }

                // mark the key as downloaded at the given path
                ac.setItemPath(key, path);
                // The path, the pinned flag and the DOWNLOADED status are set together for the
                // same key before the single save.
                ac.setItemPinned(key, true);
                ac.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                if (filename != null && filename.length() > 0) {
                    // A new signal lets the save be cancelled separately from the load, whose
                    // signal was already cleared.
                    task = currentTask = new CancelSignal();
                    try {
                        ac.save(this, filename, task);
                        // A cancelled save sends CANCELLED instead of SAVED and skips the success
                        // broadcast.
                        if (task.isCancelled()) {
                            sendCancelled(intent);
                            break handle;
                        }
                        currentTask = null;
                        Intent intentResponse = new Intent();
                        intentResponse.setAction("com.ixlerel.dev5820.app759719.AudioCacheUpdater.broadcast.SAVED");
                        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            intentResponse.putExtras(intent.getExtras());
                        }
                        broadcaster.sendBroadcast(intentResponse);
                    } catch (IOException ex) {
                        // A failed write is logged and reported as ERROR.
                        ex.printStackTrace();
                        sendError(intent);
                        break handle;
                    }
                } else {
                    sendError(intent);
                    break handle;
                }
            } else if ("com.ixlerel.dev5820.app759719.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        // The foreground state is released after every intent, including ones that are ignored or
        // rejected.
        if (this.foreground) {
            stopForeground(true);
            this.foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), AudioCacheUpdater.channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                this.foreground = true;
                startForeground(AudioCacheUpdater.notificationId, notification);
            }

            // The running load or save is cancelled at once on the main thread instead of when
            // this CANCEL reaches the front of the queue.
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev5820.app759719.AudioCacheUpdater.action.CANCEL")) {
                if (currentTask != null) {
                    currentTask.cancel();
                }
                stopForeground(true);
                this.foreground = false;
            }
        }

        // The superclass still queues the intent, and onHandleIntent takes no action for CANCEL.
        // The service stops once the queue is done, so requests queued behind it still run.
        return super.onStartCommand(intent, flags, startId);
    }
}
