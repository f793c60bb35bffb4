/*
 * Handles one request at a time on the IntentService worker thread. It takes the file name from
 * the FILENAME extra, checks the file in the app's private files, and reads it with
 * AudioCacheMap.read before registering the result. The outcome picks the suffix of the broadcast
 * action.
 */
package com.mivorio.dev455392.app1026522;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers its map with AudioCacheService under
 * the file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FILENAME");
        String result = "LOADED";
        // A missing file is answered with FILE_NOT_FOUND and nothing is registered.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            } catch (IOException e) {
                // A file that cannot be read or holds the wrong types (read wraps class errors in
                // IOException) answers ERROR, and nothing is registered.
                result = "ERROR";
            }
        }
        // Example: a failed read sends the action ending in AudioCacheLoader.broadcast.ERROR,
        // carrying the request's FILENAME extra.
        AudioCacheSaver.broadcast(this, "com.mivorio.dev455392.app1026522.AudioCacheLoader.broadcast." + result, intent);
    }
}
