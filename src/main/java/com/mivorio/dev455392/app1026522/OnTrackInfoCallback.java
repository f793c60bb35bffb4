package com.mivorio.dev455392.app1026522;

/** Hears the end of a metadata lookup: the info found, AudioTrackInfo.empty() when there is none, null when it failed. */
public interface OnTrackInfoCallback {
    void trackInfoRetrieved(AudioTrackInfo trackInfo);
}
