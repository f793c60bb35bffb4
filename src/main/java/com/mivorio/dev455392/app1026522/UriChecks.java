/*
 * Static checks on Uris for the web page: which scheme belongs to the app, which schemes load in
 * place, and how links are cleaned and displayed.
 */
package com.mivorio.dev455392.app1026522;

import android.net.Uri;

/** Tells the web page which links it keeps and how they read in its messages. */
final class UriChecks {
    private UriChecks() {
    }

    /** A link into this app ("mivorio:"), opened by ExternalLinkHandler.openAppUri. */
    static boolean isAppUri(Uri uri) {
        // The comparison is case-sensitive, and a Uri without a scheme gives false.
        return "mivorio".equals(uri.getScheme());
    }

    /** The app's own pages (assets, blank and inline pages) stay in the WebView; web links go to the browser. */
    static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // http, https and every other scheme give false, and so does a Uri without a scheme.
        return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme);
    }

    /** The link with the spaces and dashes that dialled numbers are written with taken out. */
    static Uri cleanUri(Uri uri) {
        // For example, tel:555 12-34 becomes tel:5551234. The fragment is not kept.
        return Uri.parse(uri.getScheme() + ":" + uri.getSchemeSpecificPart().replaceAll("[\\s-]", ""));
    }

    static String toDisplayString(Uri uri) {
        // Percent escapes are decoded, so %20 shows as a space.
        return Uri.decode(uri.toString());
    }

    /** The address without its scheme prefix and trailing slash. */
    static String formatUrl(String url) {
        return url.replaceFirst("^[a-zA-Z.+-]+:(//)?", "").replaceFirst("/$", "");
    }
}
