/*
 * Holds the result of a track metadata lookup as plain public fields, with one shared instance
 * standing for "nothing known" so that callers can test for it with ==.
 */
package com.mivorio.dev455392.app1026522;

/** What a track's metadata lookup found: for a live stream its server's status and what it plays. */
public class AudioTrackInfo {
    private static final AudioTrackInfo EMPTY = new AudioTrackInfo();

    /** Non-zero while the stream is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Starts as "" so that an instance nobody filled in still gives getDescription a string.
     */
    String description = "";

    /** The one "nothing known" answer: pages compare with it by identity. */
    public static AudioTrackInfo empty() {
        return EMPTY;
    }

    /** What the stream is playing or says of itself; never null. */
    public String getDescription() {
        return description;
    }
}
