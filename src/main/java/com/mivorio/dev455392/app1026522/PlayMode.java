package com.mivorio.dev455392.app1026522;

/** How a page plays an episode that is not downloaded yet: stream it, or download it first and then play it. */
enum PlayMode {
    STREAM,
    DOWNLOAD
}
