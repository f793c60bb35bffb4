package com.google.ads.consent;

/** Stand-in for the consent SDK's consent status: the user's choice on the form. */
public enum ConsentStatus {
    /**
     * Lacks the SDK's UNKNOWN value.
     */
    NON_PERSONALIZED, PERSONALIZED
}
