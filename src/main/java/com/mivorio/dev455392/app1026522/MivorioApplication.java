/*
 * Sets up the application process: it installs MultiDex, tracks whether any activity is in the
 * foreground and applies the saved ad personalization choice at startup. The choice lives in
 * default shared preferences under PREF_PERSONALIZED_ADS. askConsentOnFirstStart loads a consent
 * form only while that key is absent. ConsentListener passes the answer to onConsentChosen, which
 * saves it and calls updateAdState.
 */
package com.mivorio.dev455392.app1026522;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;
    private final String unusedLabel = "null";
	/**
	 * The field is static, so one listener serves the whole process, and it is told of changes
	 * only when startedActivityCount crosses zero.
	 */
	public static ForegroundListener foregroundListener;
	public int startedActivityCount = 0;

    ConsentForm consentForm;

    boolean personalizedAds;

    /** The saved consent choice; absent until the user has answered the consent form. */
    static final String PREF_PERSONALIZED_ADS = "personalized_ads";
	
    public static Context getAppContext(){
    	return appContext;
    }
    
    /**
     * The non-personalized path passes appContext, so it relies on onCreate having set that field
     * first.
     */
    static void updateAdState(boolean personalized){
    	if (personalized) {
    		AdController.applyPersonalized();
    	} else {
		    AdController.applyNonPersonalized(appContext);
	    }
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext, the earliest application hook, so that classes in
        // secondary dex files can load afterwards.
        MultiDex.install(this);
    }    

    @Override
    public void onCreate() {
    	super.onCreate();
	    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){
		    @Override
		    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		    }

		    @Override
		    public final void onActivityStarted(Activity activity) {
			    // For example, A starts (count 1, listener told true), B starts (2, no call), A
			    // stops (1), then B stops (0, listener told false).
			    startedActivityCount++;
			    if(startedActivityCount == 1 && foregroundListener != null)
				    foregroundListener.onForegroundChanged(true);
		    }

		    @Override
		    public final void onActivityResumed(Activity activity) {
		    }

		    @Override
		    public final void onActivityPaused(Activity activity) {
		    }

		    @Override
		    public final void onActivityStopped(Activity activity) {
			    startedActivityCount--;

			    if(startedActivityCount == 0 && foregroundListener != null)
				    foregroundListener.onForegroundChanged(false);
		    }

		    @Override
		    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		    }

		    @Override
		    public final void onActivityDestroyed(Activity activity) {
		    }
	    });
        resources = this.getResources();
        // This must be set before updateAdState below, which passes it on for non-personalized
        // ads.
        appContext = this.getApplicationContext();
	    StartupTasks.run();
		AdManager.initialize();
		// Until the user answers, the false default keeps ads non-personalized.
		personalizedAds = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_PERSONALIZED_ADS, false);
		updateAdState(personalizedAds);
    }

    /**
     * Shows the consent form over the given activity until the user has answered it once.
     */
    void askConsentOnFirstStart(Activity activity) {
        // Only the presence of the key is checked, so either saved answer stops the form from
        // being shown again.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains(PREF_PERSONALIZED_ADS)) {
            return;
        }
        // The form is stored in the field before load() because ConsentListener reads it back
        // through this application.
        consentForm = new ConsentForm(activity, new ConsentListener(this));
        consentForm.load();
    }

    /**
     * Keeps the user's consent choice, so it is not asked again, and applies it to the ads.
     */
    void onConsentChosen() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // apply() writes asynchronously; the in-memory flag is applied right away below
        // regardless.
        editor.putBoolean(PREF_PERSONALIZED_ADS, personalizedAds).apply();
        updateAdState(personalizedAds);
    }
    
	/**
	 * Receives true when the first activity starts and false when the last started one stops.
	 */
	public static interface ForegroundListener {
		public void onForegroundChanged(boolean foreground);
	}	
}
