/*
 * Static helpers that find the app's label resource, turn a resource id into its string and pick a
 * page class name by index from a string array.
 */
package com.mivorio.dev455392.app1026522;

import android.content.Context;

/** The app's name as the pages show it in shared texts. */
final class ThemeResolver {
    private ThemeResolver() {
    }

    /** The string resource of the app's label. */
    static int getAppNameResId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is a literal rather than a resource, so app_name
        // is used instead.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }

    /** The page at this index of the page list (activity_000_classes), "" for none. */
    static String resolveName(Context context, int index) {
        String[] pages = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative or too-large index gives an empty string instead of throwing.
        return index >= 0 && index < pages.length ? pages[index] : "";
    }
}
