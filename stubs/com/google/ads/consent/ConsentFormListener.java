package com.google.ads.consent;

/**
 * Stand-in for the consent SDK's form listener: a() the form is loaded, a(status) the form closed with the user's
 * choice, b() the form could not be shown.
 */
public abstract class ConsentFormListener {
    public abstract void a();

    public abstract void a(ConsentStatus consentStatus);

    public abstract void b();
}
