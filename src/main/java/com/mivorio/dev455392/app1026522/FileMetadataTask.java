package com.mivorio.dev455392.app1026522;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Opens a file or remote track by its URI: empty info when it opens, null when it cannot be read. */
public class FileMetadataTask extends MetadataTask<String> {
    public FileMetadataTask(OnTrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected AudioTrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // "http" also covers https; remote sources go through the overload that takes request
            // headers, here an empty set.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return AudioTrackInfo.empty();
        } catch (RuntimeException e) {
            // setDataSource reports an unreadable or unreachable source with a runtime exception
            // such as IllegalArgumentException.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
        }
    }
}
