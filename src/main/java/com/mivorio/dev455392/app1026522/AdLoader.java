/*
 * Every ad call here has an empty body except showThen, which runs the given Runnable at once on
 * the calling thread, so callers continue straight away.
 */
package com.mivorio.dev455392.app1026522;

import android.app.Activity;
import android.widget.LinearLayout;

/** Ads stand-in: there is no ad network here, so no ad is loaded or shown and an ad-then-continue call continues at once. */
final class AdLoader {
    private AdLoader() {
    }

    static void loadInto(Activity activity, LinearLayout container) {
    }

    static void loadAd(Activity activity, LinearLayout container, AdConfig.Placement placement) {
    }

    static void showThen(Activity activity, Runnable next) {
        next.run();
    }

    static void refresh() {
    }

    static void reset() {
    }
}
