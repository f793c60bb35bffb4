/*
 * Holds only the Placement enum; the private constructor prevents instances.
 */
package com.mivorio.dev455392.app1026522;

/** Ads stand-in: where an ad would be placed. */
final class AdConfig {
    enum Placement {
        CONTENT
    }

    private AdConfig() {
    }
}
