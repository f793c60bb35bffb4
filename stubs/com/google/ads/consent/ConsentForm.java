package com.google.ads.consent;

/** Stand-in for the consent SDK's form. */
public class ConsentForm {
}
