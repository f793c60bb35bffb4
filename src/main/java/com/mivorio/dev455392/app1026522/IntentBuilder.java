package com.mivorio.dev455392.app1026522;

import android.net.Uri;

/** Makes the URIs that the web page hands to other apps. */
final class IntentBuilder {
    private IntentBuilder() {
    }

    /**
     * The URI as an app takes it: scheme in lower case, whatever the code.
     */
    static Uri prepareUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** The URI handed to the browser or another app for a link the WebView does not keep. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
