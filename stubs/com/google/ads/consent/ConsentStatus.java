// Stand-in for the legacy Google ad consent SDK (com.google.android.ads.consent): ConsentStatus.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
