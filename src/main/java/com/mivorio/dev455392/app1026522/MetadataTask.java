package com.mivorio.dev455392.app1026522;

import android.os.AsyncTask;

/** Looks a track's metadata up off the main thread and hands the result to its callback, unless cancelled. */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, AudioTrackInfo> {
    private final OnTrackInfoCallback callback;

    protected MetadataTask(OnTrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(AudioTrackInfo trackInfo) {
        callback.trackInfoRetrieved(trackInfo);
    }
}
