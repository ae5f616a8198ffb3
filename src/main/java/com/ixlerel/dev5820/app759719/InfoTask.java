/*
 * Base for tasks that fetch a StreamInfo off the main thread. Subclasses supply doInBackground,
 * and this class delivers the result to the listener in onPostExecute.
 */
package com.ixlerel.dev5820.app759719;

import android.os.AsyncTask;

/**
 * Gets a source's StreamInfo in the background and hands it to the listener on the main thread.
 * A cancelled task hands nothing.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    /**
     * The source answered with a page that has no body
     */
    public static final int BAD_HTML_NO_BODY = -1;

    /**
     * The page's body does not hold the values the task reads
     */
    public static final int BAD_HTML_VALUES = -3;

    public interface Listener {
        void onInfoReady(StreamInfo info);

        /**
         * Called on the task's thread with the URL of a source whose page could not be read, and
         * one of the BAD_HTML codes.
         */
        default void onBadHtml(String url, int code) {
        }
    }

    /**
     * The listener must not be null, because onPostExecute calls it without a check.
     */
    protected final Listener listener;

    protected InfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * AsyncTask calls onCancelled instead of this method after a cancel, which is why a cancelled
     * task hands nothing over.
     */
    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onInfoReady(info);
    }
}
