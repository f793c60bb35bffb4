/*
 * Handles consent form callbacks for MivorioApplication, working on the form that the application
 * holds in consentForm. a() shows the form's dialog full screen on a transparent background, or
 * hands off to the form listener's b() when it cannot. a(ConsentStatus) saves and applies the
 * choice through the application, and b() falls back to non-personalized ads.
 */
package com.mivorio.dev455392.app1026522;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class ConsentListener extends ConsentFormListener {
	final MivorioApplication application;

	ConsentListener(MivorioApplication application) {
		this.application = application;
	}

	@Override
	public final void a() {
		if(application.consentForm.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.a(application.consentForm.context).b()) {
			application.consentForm.listener.b();
			return;
		}

		application.consentForm.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		application.consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		application.consentForm.dialog.setOnShowListener(new ConsentForm$3(application.consentForm));
		application.consentForm.dialog.show();
		// If show() did not leave the dialog visible, the same hand-off as above runs.
		if(!application.consentForm.dialog.isShowing())
			application.consentForm.listener.b();
	}

	@Override
	public final void a(ConsentStatus consentStatus){
		// Any status other than PERSONALIZED counts as non-personalized.
		application.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);
		application.onConsentChosen();
	}

	@Override
	public final void b(){
		// Nothing is saved here, so if no answer was stored earlier, askConsentOnFirstStart will
		// load the form again on a later call.
		application.personalizedAds = false;
		MivorioApplication.updateAdState(false);
	}
}
