package com.mivorio.dev455392.app1026522;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links of the web page in other apps or in the app's own pages. */
final class ExternalLinkHandler {
    private ExternalLinkHandler() {
    }

    /** Opens the URL in the app that views it (the browser for web addresses); throws ActivityNotFoundException. */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent for a message link (sms:, smsto:) or any other link. */
    static Intent buildIntent(Uri uri, String scheme) {
        // The scheme test is case-sensitive, so "SMS" gets ACTION_VIEW; the scheme should already
        // be lower case, as IntentBuilder makes it.
        boolean isMessageLink = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(isMessageLink ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the app's page named by the link's host (mivorio://Custompage925590); false when there is none. */
    static boolean openAppUri(Context context, Uri uri) {
        try {
            // The class name is the package name, a dot and the host, so host Custompage925590
            // gives <package>.Custompage925590; a class that is not declared ends in false.
            context.startActivity(new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost()));
            return true;
        }
        catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
