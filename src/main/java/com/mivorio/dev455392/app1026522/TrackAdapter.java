package com.mivorio.dev455392.app1026522;

/** The list adapter of the podcast page; the list pages implement its listener interfaces. */
public class TrackAdapter {
    /** Marks a page whose list follows the player's state. */
    public interface AdapterPlaybackListener {
    }

    /** Marks a page whose list follows the download cache. */
    public interface AdapterCacheListener {
    }
}
