/*
 * Covers the premium offer screen reached from the main screen's crown button. The billing state
 * is controlled through BillingClient.ownedPurchases, which is cleared after every test so an
 * owned purchase cannot reach the next one.
 */
package app.dorsano

import android.view.View
import app.dorsano.activities.DAY
import app.dorsano.activities.SpecialPriceActivity
import app.dorsano.repositories.SharedPreferencesRepository
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** J14 go premium. */
@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val prefs get() = SharedPreferencesRepository(RuntimeEnvironment.getApplication())

    @Before
    fun device() = installDevice(photoFolder("Camera" to 1))

    @After
    fun unpay() = BillingClient.ownedPurchases.clear()

    /**
     * The crown press starts SpecialPriceActivity; follow checks that and builds the screen.
     */
    private fun openOffer(): SpecialPriceActivity {
        val main = openMain()
        main.findViewById<View>(R.id.crownButton).performClick()
        return follow(main, SpecialPriceActivity::class.java)
    }

    @Test
    fun offerShowsPriceDiscountAndTimeLeftAndBuyingEndsUnpaid() {
        val offer = openOffer()
        val screen = offer.findViewById<View>(android.R.id.content)
        idleUntil("price") { screen.text(R.id.priceText) == "$4.99" }
        idleUntil("discount") { screen.text(R.id.discountText) == "40% off" }
        val shipped = JSONObject(File("stubs/firestore/monetization/discount.json").readText())
        // endDate is in seconds and is turned into ms to match currentTimeMillis.
        val end = shipped.getJSONObject("endDate").getJSONObject("__timestamp").getLong("seconds") * 1000
        // The days left are floored at zero and cut to whole days by DAY. For example, 3.5 days
        // left gives 3.
        val days = maxOf(0, end - System.currentTimeMillis()) / DAY
        idleUntil("time left") { screen.text(R.id.timeLeftText).startsWith("Offer ends in $days d ") }

        offer.findViewById<View>(R.id.buyButton).performClick()
        settle()
        // With nothing owned the purchase does not complete, so the screen stays open and ads stay
        // on.
        assertFalse(offer.isFinishing)
        assertTrue(prefs.isShowAd())
        assertFalse(prefs.isNewPremium())
    }

    @Test
    fun ownedPurchaseMakesTheOfferScreenTurnPremium() {
        // The purchase is owned before the screen opens, so the screen finds it without a tap and
        // finishes as premium.
        BillingClient.ownedPurchases.add(Purchase("new_no_ads", "token", Purchase.PurchaseState.PURCHASED, true))
        val offer = openOffer()
        idleUntil("premium") { offer.isFinishing }
        assertFalse(prefs.isShowAd())
    }
}
