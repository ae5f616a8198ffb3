/*
 * Fetches a stream server's status page and turns it into a StreamInfo. doInBackground takes the
 * stream URL as its first parameter and builds the status URL on the same protocol, host and port.
 * It reads the whole response as UTF-8, takes the text between the body tags and splits it into
 * the seven values. Every outcome returns a StreamInfo. A connection or read failure returns
 * StreamInfo.empty() without telling the listener, while a page with no body or with the wrong
 * values first reports the URL through onBadHtml.
 */
package com.ixlerel.dev5820.app759719;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its status page, http://host:port/7.html, whose body holds
 * seven comma-separated values: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and song title. The song title is last and may itself hold commas.
 */
public class ShoutcastInfoTask extends InfoTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        String url = params[0];
        String page;

        try {
            URL streamUrl = new URL(url);
            // Only the path of the stream URL is replaced. A URL without an explicit port keeps
            // port -1, which makes the new URL use the protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();

            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // A SHOUTcast server sends the status page only to browsers; any other client
                // gets the stream itself.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");

                InputStream in = connection.getInputStream();
                // Bytes are collected in full and decoded once, so a multi-byte character split
                // across two 4096-byte reads still decodes whole.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;

                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // no answer
            e.printStackTrace();
            return StreamInfo.empty();
        }

        Matcher body = BODY.matcher(page);

        if (!body.find()) {
            listener.onBadHtml(url, BAD_HTML_NO_BODY);
            return StreamInfo.empty();
        }

        // The limit of 7 leaves any further commas inside the title: "3,1,10,100,5,128,Song, Part
        // 2" gives values[6] = "Song, Part 2".
        String[] values = body.group(1).trim().split(",", 7);

        if (values.length == 7) {
            try {
                // The page lists current listeners first and status second, so values[1] goes to
                // online and values[0] goes to currentListeners.
                return new StreamInfo(Integer.parseInt(values[1].trim()),
                        Integer.parseInt(values[0].trim()),
                        Integer.parseInt(values[2].trim()),
                        Integer.parseInt(values[3].trim()),
                        Integer.parseInt(values[4].trim()),
                        Integer.parseInt(values[5].trim()),
                        values[6]);
            } catch (NumberFormatException e) {
                // not a status page
            }
        }

        // Fewer than seven values, or any of the first six not an integer, ends here.
        listener.onBadHtml(url, BAD_HTML_VALUES);
        return StreamInfo.empty();
    }
}
