package com.mivorio.dev455392.app1026522;

import android.content.Context;

import java.io.Serializable;

/** One entry of an AudioCacheMap: a remote audio file, the local file it is kept in and its state. */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The state of an entry. The constant names are sent in broadcasts and read back with valueOf. */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED;

        /** The status as the pages show it, from the array cache_status_text in the order above. */
        public String getDisplayText(final Context context) {
            // The array is indexed by ordinal, so it must list one text per constant in
            // declaration order; a new constant without a text throws
            // ArrayIndexOutOfBoundsException.
            return context.getResources().getStringArray(R.array.cache_status_text)[ordinal()];
        }
    }

    /** The key: the remote address of the audio file. */
    public String url = "";
    /** The local file name in the cache directory, empty until a download is set up. */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /** The playback position to resume from, in ms. */
    public int progress;
    /** True while the downloaded file is kept in the cache. */
    public boolean keep;

    static CacheItem empty() {
        return new CacheItem();
    }
}
