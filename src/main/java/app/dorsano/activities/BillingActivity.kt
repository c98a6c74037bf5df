/*
 * Wraps Google Play Billing for a single in-app product, whose SKU comes from a string resource,
 * in an open base activity. onCreate initialises ads, builds the client and connects. Once setup
 * succeeds, the product's details are loaded into skuMap and premiumDetails, and purchases the
 * user already owns are replayed. buy starts the purchase flow only after those details have
 * arrived. New purchases are acknowledged, then ads are turned off in shared preferences and
 * billingListener is told. onDestroy ends the connection and drops the client and listener.
 */
package app.dorsano.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import app.dorsano.R
import app.dorsano.repositories.SharedPreferencesRepository
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.queryPurchaseHistory
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.util.ArrayList
import java.util.HashMap

open class BillingActivity : AppCompatActivity() {

    /**
     * Filled by the details query with every returned SKU, keyed by its id; buy returns early
     * while the product's key is missing.
     */
    private var skuMap: HashMap<String, SkuDetails> = HashMap()
    internal var billingClient: BillingClient? = null
    /**
     * Receives the product's details through postValue, which may be called from any thread, once
     * the details query succeeds.
     */
    val premiumDetails = MutableLiveData<SkuDetails>()
    /**
     * True while a flow started by buy is open; buy refuses to start another, and the purchases
     * listener resets it on any result.
     */
    var isPurchased: Boolean = false
    /**
     * Gets billingBegin before successful purchases are handled, onBought(true) after completion,
     * and onBought(false) on cancel, error or failed acknowledgement.
     */
    var billingListener: BillingListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init google ads
        MobileAds.initialize(this) {
        }
        // Ad audio plays at a tenth of full volume.
        MobileAds.setAppVolume(0.1f)
        initBilling()
        connectBilling()
    }

    private fun initBilling() {
        // init billing
        billingClient = BillingClient.newBuilder(this)
            .setListener { billingResult, purchases ->
                // a finished purchase flow allows a new one
                isPurchased = false
                // Success needs an OK code and at least one purchase; an OK code with a null or
                // empty list falls to the last branch and reports false.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && purchases != null && purchases.isNotEmpty()
                ) {
                    // on successful billing
                    billingListener?.billingBegin()
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // on user cancel
                    billingListener?.onBought(false)
                } else {
                    // handle any other error codes
                    billingListener?.onBought(false)
                }
            }.enablePendingPurchases().build()
    }

    private fun queryHistory() {
        // Does nothing until SKU details are in skuMap.
        if (skuMap.isEmpty()) return
        GlobalScope.async {
            val result = billingClient!!.queryPurchaseHistory(BillingClient.SkuType.INAPP)
            result.purchaseHistoryRecordList?.let {
                it.forEach {
                    // Every history record matching the product SKU turns ads off and reports
                    // onBought(true), once per matching record.
                    if(it.sku == getString(R.string.new_no_ads_sku)) {
                        SharedPreferencesRepository(this@BillingActivity).setIsShowAd(false)
                        invalidateOptionsMenu()
                        billingListener?.onBought(true)
                    }
                }
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only a purchased, not yet acknowledged purchase is acknowledged here; completePurchase
        // runs only when Play answers OK.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
            GlobalScope.async {
                billingClient!!.acknowledgePurchase(
                    acknowledgePurchaseParams.build(),
                    object : AcknowledgePurchaseResponseListener {
                        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                completePurchase()
                            } else {
                                billingListener?.onBought(false)
                            }
                        }
                    })
            }
        }
    }


    private fun connectBilling() {
        // The connection is asynchronous: the queries wait for an OK in onBillingSetupFinished,
        // and any other setup result leaves skuMap empty, so buy does nothing.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                    // Reads the owned purchases right after setup, so a product bought earlier
                    // turns ads off without a new flow; purchases in any other state are skipped.
                    val listPurchases = queryPurchases()
                    if (listPurchases != null && listPurchases.isNotEmpty()) {
                        listPurchases.forEach {
                            if (it?.sku == getString(R.string.new_no_ads_sku)) {
                                if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    completePurchase()
                                }
                            }
                        }
                    }
                }
            }
            override fun onBillingServiceDisconnected() {
                // Each disconnect starts a new connection with a fresh listener, so a later
                // successful setup runs the queries again.
                connectBilling()
            }
        })
    }

    /**
     * Used both after acknowledgement and by the startup check; it writes the no-ads preference,
     * then notifies billingListener and refreshes the options menu.
     */
    internal fun completePurchase() {
        // completing after purchase
        SharedPreferencesRepository(this@BillingActivity).setIsShowAd(false)
        billingListener?.onBought(true)
        invalidateOptionsMenu()
    }

    private fun queryPurchases(): List<Purchase>? {
        val purchasesResult = billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
        return purchasesResult.purchasesList
    }

    private fun querySkuDetails() {
        val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
        // The list holds only the product SKU, queried as in-app to match the purchases query.
        val skuList: MutableList<String> = ArrayList()
        val premiumSubscriptionSKU = getString(R.string.new_no_ads_sku)
        skuList.add(premiumSubscriptionSKU)
        skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient!!.querySkuDetailsAsync(
            skuDetailsParamsBuilder.build()
        ) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (skuItem in skuDetailsList) {
                    skuMap[skuItem.sku] = skuItem
                    // Every returned SKU is stored in skuMap, but only the product SKU is posted
                    // to premiumDetails.
                    if (skuItem.sku
                        == getString(R.string.new_no_ads_sku)
                    ) {
                        premiumDetails.postValue(skuItem)
                    }
                }
            }
        }
    }

    fun buy() {
        if (!skuMap.containsKey(getString(R.string.new_no_ads_sku))) return
        if (isPurchased) return
        // The non-null assertion relies on the containsKey check above.
        val skuDetails = skuMap[getString(R.string.new_no_ads_sku)]
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails!!).build()
        // Set before launching, so a repeated call during the flow returns early.
        isPurchased = true
        billingClient!!.launchBillingFlow(this, billingFlowParams)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, billing callbacks find no listener to notify.
        billingClient?.endConnection()
        billingClient = null
        billingListener = null
    }

    /**
     * onBought carries the final outcome; billingBegin marks that a successful purchase result is
     * about to be processed.
     */
    interface BillingListener {
        fun onBought(isBought: Boolean)

        fun billingBegin()
    }

}
