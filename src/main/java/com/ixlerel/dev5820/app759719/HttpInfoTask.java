/*
 * Learns a stream's name and bitrate from the response headers alone, on the AsyncTask background
 * thread. Any outcome other than a 200 carrying an icy-name header, including timeouts and other
 * I/O errors, gives StreamInfo.empty(), so the listener always receives a value.
 */
package com.ixlerel.dev5820.app759719;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads what a remote source's server says of it in its response headers. Only a server that
 * names the source as a stream (icy-name, with the bitrate in icy-br) gives information; a plain
 * file gives StreamInfo.empty().
 */
public class HttpInfoTask extends InfoTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;

    public HttpInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        try {
            // Only the first parameter is used.
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();

            try {
                // These limits apply separately to connecting and to each read, so a silent server
                // fails after about 10 s instead of blocking the thread.
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);

                // Only the headers are read; disconnect drops the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamInfo.empty();
                }

                String name = connection.getHeaderField("icy-name");

                if (name == null) {
                    return StreamInfo.empty();
                }

                int bitrate = 0;
                String br = connection.getHeaderField("icy-br");

                // Given "128,128", split keeps "128", so the bitrate is 128. A missing or
                // non-numeric value leaves it 0.
                if (br != null) {
                    try {
                        // some servers give "128,128"
                        bitrate = Integer.parseInt(br.split(",")[0].trim());
                    } catch (NumberFormatException e) {
                        bitrate = 0;
                    }
                }

                // The server is sending the stream, so it is online; it tells no listener counts.
                return new StreamInfo(1, 0, 0, 0, 0, bitrate, name);
            } finally {
                // disconnect runs on every return inside the try, including the early empty
                // results.
                connection.disconnect();
            }
        } catch (IOException e) {
            // SocketTimeoutException is an IOException, so a timeout ends here as an empty result.
            e.printStackTrace();
            return StreamInfo.empty();
        }
    }
}
