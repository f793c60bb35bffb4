/*
 * Handles one request at a time on its worker thread. It prefers the map AudioCacheService has
 * registered for the file; failing that it reads the file, and failing that it starts an empty
 * map. It then updates one entry and writes the whole map back. A registered map is changed in
 * place, so its status listener hears the DOWNLOADED change.
 */
package com.mivorio.dev455392.app1026522;

import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev455392.app1026522.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download finished in a cache file that is not the current one: KEY becomes cached and
 * DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (registered or read from its file), which
 * is then written. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app1026522.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground the same way AudioCacheSaver does.
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                // A map read or created here is not registered; it lasts only for this write.
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename)
                    : new AudioCacheMap(AudioCacheService.getCapacity(), null);
            }
            // Only the file name is stored, and getPath later joins it with
            // AudioCacheMap.getDirectory, so PATH must lie in that directory.
            map.setFileName(key, new File(intent.getStringExtra(EXTRA_PREFIX + "PATH")).getName());
            // The entry is marked kept before the status changes, so a listener reacting to
            // DOWNLOADED already sees it cached.
            map.setCached(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev455392.app1026522.AudioCacheUpdater.broadcast." + result, intent);
    }
}
