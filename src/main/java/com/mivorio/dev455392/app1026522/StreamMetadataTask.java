/*
 * Fetches a Shoutcast status line on a background thread and turns it into an AudioTrackInfo for
 * the callback given to MetadataTask. doInBackground derives the status URL from the stream URL,
 * and fetch downloads it. The parse step then fills all seven fields or gives null. Network errors
 * and non-numeric fields also give null.
 */
package com.mivorio.dev455392.app1026522;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status: a Shoutcast server's /7.html line. Null when the server answers none.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(OnTrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected AudioTrackInfo doInBackground(String... urls) {
        try {
            // Only the first URL is used. The status path replaces the stream's path but keeps its
            // host and port.
            URL stream = new URL(urls[0]);
            String status = fetch(new URL(stream, "/7.html"));
            // current listeners, stream status, peak, max, unique listeners, bit rate, song title
            String[] fields = status == null ? null : status.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields != null && fields.length == 7) {
                AudioTrackInfo info = new AudioTrackInfo();
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.online = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                info.description = fields[6].trim();
                return info;
            }
            return null;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A Shoutcast server answers its status page only to a browser; otherwise it sends the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status but 200 means there is no status page, not an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered and decoded as UTF-8. The disconnect in finally runs on
            // every path, including the early null.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
