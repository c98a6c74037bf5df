package app.dorsano.utils

import android.content.Context

import app.dorsano.R

import com.google.android.gms.ads.InterstitialAd

/**
 * Loads one interstitial with the consent-aware request of [AdTool] as soon as it is created.
 */
class InterstitialAdTool(context: Context) : AdTool(context) {

    private val interstitialAd = InterstitialAd(context).apply {
        adUnitId = context.getString(R.string.interstitial_ad_unit_id)
        loadAd(getAdRequest())
    }

    /**
     * Shows the ad only once it has loaded; otherwise nothing is shown.
     */
    fun show() {
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        }
    }
}
