/*
 * load() builds a message and two buttons in an uncancelable dialog; a click dismisses it and
 * reports the matching status.
 */
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the Google consent SDK's form (com.google.ads.consent.ConsentForm): no consent server is reached; the
 * form is a plain dialog offering personalised or non-personalised ads, and the choice goes to the listener.
 */
public class ConsentForm implements View.OnClickListener {
    public enum LoadState {
        NOT_READY, LOADED
    }

    public LoadState loadState = LoadState.NOT_READY;
    public final Context context;
    public final ConsentFormListener listener;
    public Dialog dialog;
    private Button personalized;

    /** The context must be an activity: the form is a dialog. */
    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Builds the dialog and tells the listener the form is loaded (it then shows it). */
    public void load() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(32, 32, 32, 32);
        TextView message = new TextView(context);
        message.setTextColor(Color.BLACK);
        message.setText("This app shows ads. May they be chosen for you from your use of the app?");
        content.addView(message);
        personalized = new Button(context);
        personalized.setText("Personalised ads");
        personalized.setOnClickListener(this);
        content.addView(personalized);
        Button nonPersonalized = new Button(context);
        nonPersonalized.setText("Non-personalised ads");
        nonPersonalized.setOnClickListener(this);
        content.addView(nonPersonalized);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(content);
        loadState = LoadState.LOADED;
        // This is called synchronously inside load(), unlike the SDK, whose form loads in a
        // WebView and reports loaded afterwards.
        listener.a();
    }

    @Override
    public void onClick(View button) {
        dialog.dismiss();
        listener.a(button == personalized ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
    }
}
