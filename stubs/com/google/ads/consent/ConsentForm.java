// Stand-in for the legacy Google ad consent SDK (com.google.android.ads.consent): ConsentForm and
// its Builder. The form is a plain AlertDialog asking for personalised or non-personalised ads;
// the choice is stored in ConsentInformation.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /** Nothing to fetch: reports the form loaded, on the main thread. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onConsentFormLoaded();
        });
    }

    public void show() {
        String message = "This app is free thanks to ads. May we show you ads chosen from your interests, "
                + "or would you rather see ads that are not personalised?";
        if (privacyUrl != null) message += "\n\nPrivacy policy: " + privacyUrl;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("Ads and your data")
                .setMessage(message)
                .setCancelable(false);
        if (personalizedOption) {
            dialog.setPositiveButton("Personalised ads", (d, which) -> choose(ConsentStatus.PERSONALIZED));
        }
        if (nonPersonalizedOption) {
            dialog.setNegativeButton("Non-personalised ads", (d, which) -> choose(ConsentStatus.NON_PERSONALIZED));
        }
        dialog.show();
        if (listener != null) listener.onConsentFormOpened();
    }

    private void choose(ConsentStatus status) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
        if (listener != null) listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
