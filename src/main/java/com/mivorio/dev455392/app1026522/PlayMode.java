package com.mivorio.dev455392.app1026522;

/** How a podcast episode is played: streamed from its URL, or downloaded to the cache first. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
