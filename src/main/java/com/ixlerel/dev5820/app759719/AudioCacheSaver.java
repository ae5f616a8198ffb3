/*
 * An IntentService that saves the audio cache map that AudioCacheService.findCache returns for a
 * filename, and reports CANCELLED, SAVED or ERROR as a local broadcast that carries the request's
 * extras. onStartCommand runs on the main thread before each intent is queued: on Android O and
 * later it moves the service to the foreground with a low-importance notification on the channel
 * that onCreate creates, and a CANCEL action signals the task currently running. onHandleIntent
 * runs one intent at a time on the worker thread and publishes its task through the volatile
 * currentTask field so that the main thread can cancel it. Each handled intent ends by dropping
 * the foreground state.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy; volatile makes the newest task visible to those cancel calls.
     */
    private volatile CacheTask currentTask;
    /**
     * True only between startForeground in onStartCommand and the next stopForeground, so
     * onDestroy and onHandleIntent stop the foreground state only when one is active.
     */
    private boolean foreground;

    /**
     * The same channel id and notification id are used by AudioCacheUpdater, so both services post
     * the same notification on one channel.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and this one must exist before
        // onStartCommand posts the foreground notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AudioCacheSaver.channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mgr.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // This cancels a save still running on the worker thread when the service stops.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FILENAME");
        // The lookup runs before the filename check, so it can receive a null or empty name; the
        // condition below then sends ERROR.
        AudioCacheMap ac = AudioCacheService.findCache(filename);
        if (ac != null && filename != null && filename.length() > 0) {
            // The signal is kept both locally and in currentTask: a CANCEL can reach it from the
            // main thread, and the local copy is still checked after save even if onDestroy has
            // cleared the field.
            CacheTask task = currentTask = new CancelSignal();
            try {
                ac.save(this, filename, task);
                // A cancelled save is detected by checking the task after save returns, not by an
                // exception.
                if (task.isCancelled()) {
                    Intent intentResponse = new Intent();
                    intentResponse.setAction("com.ixlerel.dev5820.app759719.AudioCacheSaver.broadcast.CANCELLED");
                    intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        intentResponse.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(intentResponse);
                } else {
                    Intent intentResponse = new Intent();
                    intentResponse.setAction("com.ixlerel.dev5820.app759719.AudioCacheSaver.broadcast.SAVED");
                    intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        intentResponse.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(intentResponse);
                }
            } catch (IOException ex) {
                // A failed write is logged and reported as ERROR with the request's extras.
                ex.printStackTrace();
                Intent intentResponse = new Intent();
                intentResponse.setAction("com.ixlerel.dev5820.app759719.AudioCacheSaver.broadcast.ERROR");
                intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    intentResponse.putExtras(intent.getExtras());
                }
                broadcaster.sendBroadcast(intentResponse);
            }
        } else {
            Intent intentResponse = new Intent();
            intentResponse.setAction("com.ixlerel.dev5820.app759719.AudioCacheSaver.broadcast.ERROR");
            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the extras are copied only when present, so a request without extras still
            // produces the ERROR broadcast.
            if (intent != null && intent.getExtras() != null) {
                intentResponse.putExtras(intent.getExtras());
            }
            broadcaster.sendBroadcast(intentResponse);
        }

        // The foreground state is released after every intent, and the next start sets it again.
        if (this.foreground) {
            stopForeground(true);
            this.foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips both the notification and the cancel check but is still passed to
        // the superclass.
        if (intent != null) {
            // Every start on Android O and later, CANCEL included, moves the service to the
            // foreground with the saving notification before the intent is queued.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), AudioCacheSaver.channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                this.foreground = true;
                startForeground(AudioCacheSaver.notificationId, notification);
            }

            String action = intent.getAction();
            // The task is cancelled at once on the main thread instead of when this CANCEL reaches
            // the front of the queue, and the notification is removed right away.
            if (action != null && action.equals("com.ixlerel.dev5820.app759719.AudioCacheSaver.action.CANCEL")) {
                if (currentTask != null) {
                    currentTask.cancel();
                }
                stopForeground(true);
                this.foreground = false;
            }
        }

        // The superclass still queues every intent for onHandleIntent, CANCEL included, and stops
        // the service once the queue is done, so requests queued behind a cancelled save still run.
        return super.onStartCommand(intent, flags, startId);
    }
}
