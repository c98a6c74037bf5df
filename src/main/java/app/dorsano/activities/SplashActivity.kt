/*
 * Checks stored in-app purchases at launch and then sends the user to the first real screen.
 * onCreate clears the update-shown flag and starts a Play Billing connection. When setup succeeds,
 * any purchased no-ads item is copied into preferences as ad-free plus old or new premium. Each
 * setup callback then calls startMainActivity. The billing client is kept only for this check and
 * is ended in onDestroy.
 */
package app.dorsano.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import app.dorsano.R
import app.dorsano.repositories.SharedPreferencesRepository

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

class SplashActivity : AppCompatActivity() {
    private var billingClient: BillingClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_splash)
        super.onCreate(savedInstanceState)
        connectBilling()
        SharedPreferencesRepository(this).setUpdateShowed(false)
    }

    private fun connectBilling() {
        billingClient = BillingClient.newBuilder(this@SplashActivity)
            .setListener { _, _ ->}
            .enablePendingPurchases().build()
        // The connection is set up asynchronously, so navigation happens from these callbacks
        // rather than from onCreate.
        billingClient!!.startConnection(object: BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // A lost connection still moves the user on, so a billing outage does not hold the
                // user on the splash screen.
                startMainActivity()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val preferences = SharedPreferencesRepository(this@SplashActivity)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Reads the in-app purchases the billing client already knows about. A null or
                    // empty list leaves preferences unchanged.
                    val queryPurchases = queryPurchases()
                    if (!queryPurchases.isNullOrEmpty()) {
                        for (purchase in queryPurchases) {
                            // The old and new no-ads SKUs both turn ads off but set different
                            // premium flags. A purchase whose state is not PURCHASED is skipped,
                            // and a user who owns both items gets both flags.
                            if(purchase?.sku == getString(R.string.no_ads_sku)) {
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    preferences.setIsShowAd(false)
                                    preferences.setOldPremium(true)
                                }
                            }
                            if(purchase?.sku == getString(R.string.new_no_ads_sku)) {
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    preferences.setIsShowAd(false)
                                    preferences.setNewPremium(true)
                                }
                            }
                        }
                    }
                    startMainActivity()
                } else {
                    // When setup fails, the purchase check is skipped and preferences keep the
                    // values they held before.
                    startMainActivity()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the billing connection opened in connectBilling and clears the reference to the
        // client.
        billingClient?.endConnection()
        billingClient = null
    }

    private fun queryPurchases(): MutableList<Purchase>? {
        val purchasesResult = billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
        return purchasesResult.purchasesList
    }

    private fun startMainActivity() {
        val preferences = SharedPreferencesRepository(this)
        // The flag is written before the intro starts, so the intro appears only on the first
        // launch. Later launches go straight to ChooseBestPhotoActivity.
        if (!preferences.isPhotoCompareFirstStart()) {
            preferences.setPhotoCompareFirstStart(true)
            startActivity(Intent(this, IntroCompareActivity::class.java))
            // finish removes the splash screen from the back stack, so Back does not return to it.
            finish()
        } else {
            startActivity(Intent(this, ChooseBestPhotoActivity::class.java))
            finish()
        }
    }

    private fun isBeforeAfterInstalled(): Boolean {
        return try {
            packageManager.getPackageInfo(
                getString(R.string.before_after_package),
                0
            )
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
