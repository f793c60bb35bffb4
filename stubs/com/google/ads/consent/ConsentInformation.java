/*
 * Keeps one shared instance, made on the first call; b() always answers false.
 */
package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the consent SDK's consent information: b() tells whether the user is tagged as under the age of
 * consent; no consent server is reached, so nobody is tagged.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation a(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean b() {
        return false;
    }
}
