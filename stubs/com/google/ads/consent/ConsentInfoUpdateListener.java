// Stand-in for the legacy Google ad consent SDK (com.google.android.ads.consent): ConsentInfoUpdateListener.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
