package com.mivorio.dev455392.app1026522;

import android.net.Uri;

/** Makes the URIs that the web page hands to other apps. */
final class IntentBuilder {
    private IntentBuilder() {
    }

    /**
     * The URI as an app takes it: scheme in lower case. What the callers' codes (5432, 5418, 5383) would select
     * cannot be read from them, so the URI is prepared the same way for each.
     */
    static Uri prepareUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** The URI handed to the browser or another app for a link the WebView does not keep. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
