package app.dorsano

import android.view.View
import androidx.viewpager.widget.ViewPager
import app.dorsano.activities.ChooseBestPhotoActivity
import app.dorsano.activities.IntroCompareActivity
import app.dorsano.activities.SplashActivity
import app.dorsano.repositories.SharedPreferencesRepository
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J1 launch and J2 intro. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val prefs get() = SharedPreferencesRepository(RuntimeEnvironment.getApplication())

    @Before
    fun device() = installDevice(photoFolder("Camera" to 1))

    @After
    fun unpay() = BillingClient.ownedPurchases.clear()

    private fun launch(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil("billing") { splash.isFinishing }
        return splash
    }

    @Test
    fun unpaidBillingLeavesThePremiumFlagsAsTheyWere() {
        prefs.setOldPremium(true)
        launch()
        assertTrue(prefs.isOldPremium())
        assertFalse(prefs.isNewPremium())
        assertTrue(prefs.isShowAd())
    }

    @Test
    fun ownedPurchaseRestoresPremium() {
        BillingClient.ownedPurchases.add(Purchase("new_no_ads", "token", Purchase.PurchaseState.PURCHASED, true))
        BillingClient.ownedPurchases.add(Purchase("no_ads", "token2", Purchase.PurchaseState.PENDING, false))
        launch()
        assertTrue(prefs.isNewPremium())
        assertFalse(prefs.isOldPremium())
        assertFalse(prefs.isShowAd())
    }

    @Test
    fun firstLaunchOpensTheIntroThenTheMainScreen() {
        follow(launch(), IntroCompareActivity::class.java)
        follow(launch(), ChooseBestPhotoActivity::class.java)
    }

    @Test
    fun skipAndDoneOpenTheMainScreen() {
        val intro = follow(launch(), IntroCompareActivity::class.java)
        intro.findViewById<View>(R.id.skip).performClick()
        assertTrue(intro.isFinishing)
        follow(intro, ChooseBestPhotoActivity::class.java)

        val again = Robolectric.buildActivity(IntroCompareActivity::class.java).setup().get()
        val pager = again.findViewById<ViewPager>(com.github.appintro.R.id.appintro_pager)
        repeat(3) { again.findViewById<View>(R.id.next).performClick() }
        assertEquals(3, pager.currentItem)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.done).visibility)
        again.findViewById<View>(R.id.done).performClick()
        follow(again, ChooseBestPhotoActivity::class.java)
    }
}
