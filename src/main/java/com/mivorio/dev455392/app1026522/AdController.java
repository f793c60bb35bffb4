/*
 * Keeps one static flag for ad personalisation: applyPersonalized sets it, applyNonPersonalized
 * clears it, and nothing else happens here.
 */
package com.mivorio.dev455392.app1026522;

import android.content.Context;

/** Ads stand-in: keeps the personalisation choice where the code reads it; no ad network is reached. */
final class AdController {
    static boolean personalized;

    private AdController() {
    }

    static void applyPersonalized() {
        personalized = true;
    }

    static void applyNonPersonalized(Context context) {
        personalized = false;
    }
}
