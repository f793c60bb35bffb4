package com.mivorio.dev455392.app1026522;

/** A handle on where a page's list is cached; the audio page only clears its handle when the cache service goes. */
interface PlaylistSource {
}
