package com.mivorio.dev455392.app1026522;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Skeleton of the player service: only what the playlist managers and Playlist call.
 * The player issue replaces this file and keeps these members.
 */
public class AudioService extends Service {

    enum PlayerState { Preparing, Stopped, Playing, Paused }

    /** Called on a playlist manager's worker thread after a saved playlist was loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called on a playlist manager's worker thread after a playlist was expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
