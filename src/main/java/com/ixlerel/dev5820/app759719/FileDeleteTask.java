/*
 * Deletes files on a background thread and reports a single combined result on the main thread.
 */
package com.ixlerel.dev5820.app759719;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background, then tells its listener on the main thread whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Every path is tried even after one fails. A file that is already missing makes delete()
        // return false, so it counts as a failure. No paths at all gives true.
        boolean result = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener may be null, and then the result is dropped.
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
