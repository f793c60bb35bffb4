package com.mivorio.dev455392.app1026522;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status: a Shoutcast server's /7.html line, else an Icecast server's
 * /status-json.xsl. Null when the server answers neither.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(OnTrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected AudioTrackInfo doInBackground(String... urls) {
        try {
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
            status = fetch(new URL(stream, "/status-json.xsl"));
            return status == null ? null : icecast(new JSONObject(status).getJSONObject("icestats"), stream.getPath());
        } catch (IOException | JSONException | NumberFormatException e) {
            return null;
        }
    }

    /** The status of the Icecast mount that serves the stream's path, or of the only one. */
    private static AudioTrackInfo icecast(JSONObject stats, String path) {
        JSONArray sources = stats.optJSONArray("source");
        JSONObject source = sources == null ? stats.optJSONObject("source") : sources.optJSONObject(0);
        for (int i = 0; sources != null && i < sources.length(); i++) {
            if (sources.optJSONObject(i).optString("listenurl").endsWith(path)) {
                source = sources.optJSONObject(i);
            }
        }
        AudioTrackInfo info = new AudioTrackInfo();
        if (source != null) {
            info.online = 1;
            info.currentListeners = source.optInt("listeners");
            info.uniqueListeners = info.currentListeners;
            info.peakListeners = source.optInt("listener_peak");
            info.bitrate = source.optInt("bitrate");
            info.description = source.optString("title", source.optString("server_description"));
        }
        return info;
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A Shoutcast server answers its status page only to a browser; otherwise it sends the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
