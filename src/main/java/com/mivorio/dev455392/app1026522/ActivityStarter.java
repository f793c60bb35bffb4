/*
 * Lets an activity launch be passed around as a Runnable: the constructor keeps the activity and
 * intent, and run calls startActivity with them, for code that takes a Runnable such as
 * AdLoader.showThen.
 */
package com.mivorio.dev455392.app1026522;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run, e.g. once an interstitial ad has closed. */
final class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
