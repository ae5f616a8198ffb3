/*
 * Opens an HttpURLConnection and checks the status and the content type before any file is
 * written. It tells the listener the total size, then copies the body in 8 KB reads and reports
 * progress once at least a chunk's worth has built up since the last report. The listener's return
 * value is the only way to cancel. A failed or cancelled copy deletes the partial file, and the
 * connection is always disconnected.
 */
package com.ixlerel.dev5820.app759719;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file, reporting its progress chunk by chunk.
 */
public final class Downloader {

    public interface ProgressListener {
        /**
         * Told the bytes written so far at the end of each chunk; returns true once the download
         * has been cancelled.
         */
        boolean reportProgress(long progressBytes);

        /**
         * Told the response's size before the first chunk; 0 when the server does not say.
         */
        void setTotalBytes(long totalBytes);

        /**
         * How many bytes make a chunk.
         */
        int getChunkSize();
    }

    private Downloader() {
    }

    /**
     * Sends acceptableMimeTypes as the Accept header and refuses a response that is not 200 OK or
     * whose content type is one of unacceptableMimeTypes. A cancelled or failed download leaves no
     * file behind; errors are IOExceptions with a message.
     */
    public static void download(String url, File file, String acceptableMimeTypes,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A null or empty value sends no Accept header, and the server's default applies.
            if (acceptableMimeTypes != null && acceptableMimeTypes.length() > 0) {
                connection.setRequestProperty("Accept", acceptableMimeTypes);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned HTTP " + code + " " + connection.getResponseMessage() + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Keeps only the media type, so "Audio/MPEG; charset=x" becomes "audio/mpeg";
                // Locale.US keeps the lower-casing the same in every device language.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + contentType + " for " + url);
                    }
                }
            }

            // getContentLength() returns -1 when the length is unknown, and max turns that into
            // the documented 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = listener.getChunkSize();

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                boolean cancelled = false;
                int read;
                // The loop also stops as soon as the listener reports a cancel, so at most one
                // more read is written after it.
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    // With chunkSize 65536 and full 8192-byte reads, a report comes after every 8
                    // reads. For a 100000-byte body the reports come at 65536 and then, from the
                    // final check, at 100000. A chunkSize of 0 or less reports after every read.
                    if (bytes - reported >= chunkSize) {
                        cancelled = listener.reportProgress(bytes);
                        reported = bytes;
                    }
                }
                // The last, shorter chunk is reported too.
                if (!cancelled && bytes > reported) {
                    cancelled = listener.reportProgress(bytes);
                }
                // complete stays false when a read or write throws, so the finally block deletes
                // the file for errors as well as for cancels.
                complete = !cancelled;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
