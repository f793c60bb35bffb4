/*
 * Checks in doInBackground whether the first asset descriptor given can be opened by
 * MediaMetadataRetriever. Success yields AudioTrackInfo.empty() and a RuntimeException yields
 * null; either way the retriever and the descriptor are released afterwards.
 */
package com.mivorio.dev455392.app1026522;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Opens a bundled track: empty info when it opens, null when it cannot be read. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(OnTrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected AudioTrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is used; the offset and length select the asset's byte range inside
            // the descriptor.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return AudioTrackInfo.empty();
        } catch (RuntimeException e) {
            // setDataSource signals unreadable data with a runtime exception, which becomes the
            // null result.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
            try {
                // The descriptor is closed here in every case, so callers cannot reuse it.
                files[0].close();
            } catch (IOException e) {
                // closed already
            }
        }
    }
}
