/*
 * A plain holder of a track's artist, album and year strings, any of which may be null.
 */
package com.mivorio.dev455392.app1026522;

/** A track's tags as the audio pages' track info shows them. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
