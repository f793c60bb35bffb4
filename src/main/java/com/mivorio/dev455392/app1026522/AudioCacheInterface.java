/*
 * A read-only view by key: an entry's download progress and its cache status.
 */
package com.mivorio.dev455392.app1026522;

/** What the pages' list adapters read from the audio cache. */
public interface AudioCacheInterface {
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
