/*
 * Both calls have empty bodies: initialize and load return at once and leave the container
 * untouched.
 */
package com.mivorio.dev455392.app1026522;

import android.app.Activity;
import android.widget.LinearLayout;

/** Ads stand-in: there is no ad network here, so no ad shows. */
final class AdManager {
    private AdManager() {
    }

    static void initialize() {
    }

    static void load(Activity activity, LinearLayout container) {
    }
}
