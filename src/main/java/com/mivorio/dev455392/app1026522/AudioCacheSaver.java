/*
 * Handles each save request on the IntentService worker thread. It looks up the map by the
 * FILENAME extra in AudioCacheService, writes it with AudioCacheMap.write, and reports through a
 * local broadcast whose action ends in the result. Its two static helpers, for the foreground
 * notification and the reply broadcast, are also used by AudioCacheLoader and AudioCacheUpdater.
 */
package com.mivorio.dev455392.app1026522;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that file in the app's
 * private files and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any request is handled, so the service enters the foreground
        // right after it starts.
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                // A missing map is treated like a failed write, so both reach ERROR by the same
                // path.
                throw new IOException("No cache registered for " + filename);
            }
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast(this, "com.mivorio.dev455392.app1026522.AudioCacheSaver.broadcast." + result, intent);
    }

    /** A service started with startForegroundService goes to the foreground at once, from Android O on. */
    static void showForeground(final Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // R.id.audio_cache_file_notification serves as the notification id and the system
            // download icon as the small icon; below Android O the service does not enter the
            // foreground.
            service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    /** Sends a local broadcast carrying the extras of the request it answers. */
    static void broadcast(final Context context, final String action, final Intent request) {
        final Intent intent = new Intent(action);
        // Every category an intent carries must appear in a receiver's filter, so receivers must
        // list the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras tells the receiver which file or key the reply is for.
        intent.putExtras(request);
        // Local broadcasts stay inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
