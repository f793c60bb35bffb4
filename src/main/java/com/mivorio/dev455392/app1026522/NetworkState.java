package com.mivorio.dev455392.app1026522;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** The device's network connection, read through the application context. */
final class NetworkState {
    private NetworkState() {
    }

    /**
     * Null when the application context is not set yet or the service is missing, and every check
     * then answers false.
     */
    private static NetworkInfo activeNetwork() {
        Context context = MivorioApplication.getAppContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // A network that is still connecting counts as neither Wi-Fi nor cellular.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean isCellular() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Whether the storage the audio cache downloads to is there: its directory exists or can be
     * made. Starting a download and deleting a cached file need it.
     */
    static boolean isStorageAvailable() {
        String dir = AudioCacheMap.getDirectory();
        // An empty directory path always gives false; mkdirs also makes any missing parent
        // directories.
        return dir.length() > 0 && (new File(dir).isDirectory() || new File(dir).mkdirs());
    }
}
