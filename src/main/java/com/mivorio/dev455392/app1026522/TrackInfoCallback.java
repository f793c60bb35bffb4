/*
 * A single-method interface, so a lambda can serve as the callback.
 */
package com.mivorio.dev455392.app1026522;

/** Hears a track's looked-up tags; null when there are none. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
