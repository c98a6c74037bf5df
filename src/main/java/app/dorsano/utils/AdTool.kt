/*
 * Builds an AdMob request that is personalized or not, depending on a preference read from
 * SharedPreferencesRepository.
 */
package app.dorsano.utils

import android.content.Context
import android.os.Bundle

import app.dorsano.repositories.SharedPreferencesRepository

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest

open class AdTool(val context: Context){


    private fun getNonPersonalizedAdsBundle(): Bundle{
        val extras = Bundle()
        // With the npa extra set to "1", AdMob serves non-personalized ads.
        extras.putString("npa", "1")
        return extras
    }

    fun getAdRequest(): AdRequest {
        // The preference is read again on every call, so a changed setting applies from the next
        // request on.
        return if (SharedPreferencesRepository(context).isPersonalizedAd()){
            AdRequest.Builder().build()
        }else{
            AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, getNonPersonalizedAdsBundle()).build()
        }
    }
}
