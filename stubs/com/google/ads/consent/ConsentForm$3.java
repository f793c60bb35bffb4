/*
 * Holds its form and does nothing when the dialog shows.
 */
package com.google.ads.consent;

import android.content.DialogInterface;

/**
 * Stand-in for the consent SDK's show listener of the form's dialog (ConsentForm$3): the SDK tells its listener the
 * form opened, a call the app's listener does not take, so nothing is left to do here.
 */
public class ConsentForm$3 implements DialogInterface.OnShowListener {
    final ConsentForm form;

    public ConsentForm$3(ConsentForm form) {
        this.form = form;
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
}
