/*
 * IntentService that rebuilds an AudioCacheMap from a stored file, publishes it through
 * AudioCacheService.registerCache and answers each request with a local broadcast. onStartCommand
 * sets the running load's CancelSignal on the main thread, while the worker checks that signal
 * inside AudioCacheMap.load. currentTask is the handle the two threads share.
 */
package com.ixlerel.dev5820.app759719;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The loading twin of AudioCacheSaver. It handles one load request at a time on the IntentService
 * worker thread: it reads the cache map stored under the FILENAME extra, registers it under that
 * name with AudioCacheService.registerCache, then builds a LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR response that carries the request's extras (FILENAME, MERGE_AND_DELETE) so a receiver can
 * match it to its request. AudioCacheService starts it with startService, so unlike the saver it
 * never enters the foreground.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Written by the worker thread and read on the main thread by onStartCommand and onDestroy;
     * volatile so the main thread sees the task the worker has just set.
     */
    private volatile CacheTask currentTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // This cancels a load still running on the worker thread when the service stops.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        super.onDestroy();
    }

    /**
     * Copying all of the request's extras lets a receiver tell which file an answer is about. The
     * response carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category to
     * match it.
     */
    private void sendResponse(String action, Intent intent) {
        Intent intentResponse = new Intent();
        intentResponse.setAction(action);
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            intentResponse.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(intentResponse);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is acted on in onStartCommand.
        if (intent == null || "com.ixlerel.dev5820.app759719.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // The same name is both the file the map is read from and the key it is registered under.
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FILENAME");
        // The request gets an ERROR response and nothing is loaded when the filename is null or
        // empty.
        if (filename != null && filename.length() > 0) {
            // A fresh map for each request; it is registered only after a complete read, so a
            // cancelled or failed load never replaces the map AudioCacheService holds.
            AudioCacheMap ac = new AudioCacheMap();
            CacheTask task = new CancelSignal();
            // Set before load starts, so a CANCEL that arrives during the read reaches this task.
            currentTask = task;
            try {
                ac.load(this, filename, task);
                // A cancelled load returns normally, so the signal decides between CANCELLED and
                // LOADED. Only a complete map is handed over.
                if (task.isCancelled()) {
                    sendResponse("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.CANCELLED", intent);
                } else {
                    AudioCacheService.registerCache(filename, ac);
                    sendResponse("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.LOADED", intent);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before IOException because it is a subclass.
                sendResponse("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            } catch (IOException ex) {
                ex.printStackTrace();
                sendResponse("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.ERROR", intent);
            }
            // Cleared after the response on both the success and the exception paths, so a later
            // CANCEL with no load running does nothing.
            currentTask = null;
        } else {
            sendResponse("com.ixlerel.dev5820.app759719.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would only see it
            // after the current load finishes.
            if (action != null && action.equals("com.ixlerel.dev5820.app759719.AudioCacheLoader.action.CANCEL")) {
                if (currentTask != null) {
                    currentTask.cancel();
                }
            }
        }

        // The superclass still queues every intent for onHandleIntent, which skips CANCEL, and
        // stops the service once the queue is done, so loads queued behind a cancelled one run.
        return super.onStartCommand(intent, flags, startId);
    }
}
