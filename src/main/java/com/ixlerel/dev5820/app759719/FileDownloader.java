/*
 * Runs queued file downloads one at a time on the IntentService worker thread and reports each
 * step as a local broadcast that carries the caller's extras. onHandleIntent reads the request,
 * and downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * Downloader.download with a fresh DownloadProgressReporter. A DOWNLOADED, CANCELLED or ERROR
 * broadcast follows. A cancel arrives through onStartCommand on the main thread and reaches the
 * worker through the volatile cancelled flags on the service and on the current reporter.
 * broadcastManager is set in onCreate, and every broadcast depends on it.
 */
package com.ixlerel.dev5820.app759719;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {


    /**
     * Identify the request now being handled so onStartCommand can match a CANCEL against it; they
     * are volatile because the worker writes them and the main thread reads them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by onStartCommand or onDestroy, reset for each request, and read once the download
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download; a cancel sets its flag directly so a transfer in progress sees
     * it.
     */
    volatile DownloadProgressReporter progressListener;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, the existing file when overwrite is false and it already exists,
     * or null for missing arguments or an IOException. A directory target gets a name from
     * URLUtil.guessFileName appended; if none can be found, IllegalArgumentException leaves this
     * method.
     */
    private File downloadFile(final String fromUri, final String toPath,
                              final String acceptableMimeTypes,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, final Intent orig) {
        File downloadedFile = null;
        if (fromUri == null || toPath == null) {
            return downloadedFile;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            final String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // Returning here sends no DOWNLOADING broadcast, but onHandleIntent still sends DOWNLOADED
        // for the existing file.
        if (!overwrite && file.exists()) {
            return file;
        }

        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false); // not a big deal if wifilock gets called acquire/release/acquire/release/... Don't need a counter.

                // A failed acquire is only logged, and the download goes ahead without the lock.
                try {
                    wifiLock.acquire();
                } catch (final UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String toUri = file.getAbsolutePath();

            // DOWNLOADING announces the start, with the caller's extras plus the resolved absolute
            // target path.
            final Intent intentProgress = new Intent();
            intentProgress.setAction("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.DOWNLOADING");
            intentProgress.addCategory(Intent.CATEGORY_DEFAULT);
            if (orig != null)
                intentProgress.putExtras(orig.getExtras());
            intentProgress.putExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI", fromUri);
            intentProgress.putExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH", toUri);

            broadcastManager.sendBroadcast(intentProgress);
            // The reporter is assigned before the transfer starts, so a cancel arriving
            // mid-transfer can reach it through the field.
            progressListener = new DownloadProgressReporter(fromUri, new Intent(orig));
            Downloader.download(fromUri, file, acceptableMimeTypes, unacceptableMimeTypes, progressListener);

            downloadedFile = file;

        } catch (final IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), orig);
        } finally {
            // isHeld guards the case where acquire failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return downloadedFile;
    }

    private void broadcastCancelled(final String fromUri, final Intent orig) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (orig != null && orig.getExtras() != null)
            intent.putExtras(orig.getExtras());
        intent.putExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String message, final Intent orig) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (orig != null && orig.getExtras() != null)
            intent.putExtras(orig.getExtras());
        intent.putExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app759719.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running reporter so a transfer still in progress stops
        // reporting and can end.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent orig) {
        // CANCEL is acted on in onStartCommand.
        if ("com.ixlerel.dev5820.app759719.FileDownloader.action.CANCEL".equals(orig.getAction())) {
            return;
        }
        // A cancel ends only the download it matched, not the ones queued behind it.
        cancelled = false;
        final String fromUri = this.fromUri = orig.getStringExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI");
        // 0 means no timestamp, and onStartCommand treats 0 as matching any cancel.
        timestamp = orig.getLongExtra("com.ixlerel.dev5820.app759719.extra.TIMESTAMP", 0L);
        final String toPath = orig.getStringExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH");
        final String acceptableMimeTypes = orig.getStringExtra("com.ixlerel.dev5820.app759719.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = orig.getStringArrayListExtra("com.ixlerel.dev5820.app759719.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = orig.getBooleanExtra("com.ixlerel.dev5820.app759719.extra.OVERWRITE", true);
        // A missing source or target gets an ERROR and no download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), orig);
            return;
        }
        final File downloadedFile = downloadFile(fromUri, toPath, acceptableMimeTypes, unacceptableMimeTypes, overwrite, orig);
        // Checked before success, so a cancelled request never reports DOWNLOADED even when a file
        // came back. onStartCommand has already sent one CANCELLED by then.
        if (cancelled) {
            broadcastCancelled(fromUri, orig);
            return;
        }
        // Null here means ERROR was already broadcast inside downloadFile, so nothing more is
        // sent.
        if (downloadedFile != null) {
            final String toUri = downloadedFile.getAbsolutePath();

            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (orig != null)
                intent.putExtras(orig.getExtras());
            intent.putExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlerel.dev5820.app759719.extra.TO_PATH", toUri);

            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev5820.app759719.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.ixlerel.dev5820.app759719.extra.TIMESTAMP", 0L);
                // Matches when either timestamp is 0, or else when the cancel is at least as new
                // as the running request: a cancel at 1500 matches a request at 1200, but one at
                // 1000 does not.
                final boolean sameTimestamp = (timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp);
                // A cancel with no FROM_URI stops whatever is running, an empty one stops nothing,
                // and otherwise the URI must equal the current request's.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && sameTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Given to Downloader for one transfer: it turns progress callbacks into PROGRESS broadcasts
     * and carries the cancel flag back to the transfer.
     */
    final class DownloadProgressReporter implements Downloader.ProgressListener {

        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressReporter(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            originalIntent = intent;
        }

        /**
         * Sends nothing once cancelled; the returned flag tells Downloader whether to stop.
         */
        @Override
        public final boolean reportProgress(final long progressBytes) {
            if (!cancelled) {
                final Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev5820.app759719.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.ixlerel.dev5820.app759719.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev5820.app759719.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.ixlerel.dev5820.app759719.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            return Math.max((int)(totalBytes * 0.05d), 2097152); // 2MB or larger
        }
    }


}
