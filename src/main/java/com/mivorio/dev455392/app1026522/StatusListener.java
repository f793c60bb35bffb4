/*
 * A callback keyed by the cache entry's key that carries the entry's new CacheStatus.
 */
package com.mivorio.dev455392.app1026522;

/** Told when the status of an entry of an AudioCacheMap changes. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
