/*
 * Tests consent, in-app update and analytics on a device with three Camera photos.
 * AnalyticsRecorder is a Robolectric shadow of FirebaseAnalytics whose logEvent appends each event
 * name and bundle to one list in a companion object. Only the test that names it in @Config uses
 * it, and that test clears the list first, because the list outlives a single test.
 */
package app.dorsano

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.utils.AdTool
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/** Records what the app hands to Firebase Analytics. */
@Implements(FirebaseAnalytics::class)
class AnalyticsRecorder {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events += name to params
    }

    companion object {
        /**
         * Shared by every recorder instance and kept across tests until cleared.
         */
        val events = ArrayList<Pair<String, Bundle?>>()
    }
}

/** J16 consent, J17 in-app update and J19 analytics. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPreferencesRepository(app)

    @Before
    fun device() = installDevice(photoFolder("Camera" to 3))

    /**
     * Clicks the given button of the latest dialog, which must be the consent form and still
     * showing.
     */
    private fun answerConsent(button: Int) {
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(form.isShowing)
        form.getButton(button).performClick()
        settle()
    }

    /**
     * The AdMob extras' npa value: "1" asks for non-personalised ads, and no value means
     * personalised ads.
     */
    private fun nonPersonalised() =
        AdTool(app).getAdRequest().getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa")

    @Test
    fun eachConsentAnswerIsStored() {
        openMain()
        answerConsent(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(prefs.isPersonalizedAd())
        assertEquals("1", nonPersonalised())

        // Clears that preferences file so the consent form appears again on the next openMain.
        app.getSharedPreferences("ad_consent_stand_in", 0).edit().clear().commit()
        openMain()
        answerConsent(AlertDialog.BUTTON_POSITIVE)
        assertTrue(prefs.isPersonalizedAd())
        assertNull(nonPersonalised())
    }

    @Test
    fun noUpdateIsOfferedWithoutAStore() {
        val main = openMain()
        settle(1000)
        // Without a store nothing is placed into frameLayout2, and no update is recorded as shown.
        assertEquals(0, main.findViewById<FrameLayout>(R.id.frameLayout2).childCount)
        assertFalse(prefs.isUpdateShowed())
    }

    @Test
    @Config(shadows = [AnalyticsRecorder::class], instrumentedPackages = ["com.google.firebase.analytics"])
    fun eventsAreLoggedWithTheirParameters() {
        AnalyticsRecorder.events.clear()
        // The session started 30 hours ago, which return_time reports as 1 day and 6 hours.
        prefs.setSessionStartDate(System.currentTimeMillis() - 30 * 3_600_000L)
        val main = selectAndCompare(photoFolder("Camera" to 3))
        vote(main, null)
        // Back during the comparison asks for confirmation; the positive button leaves and logs
        // exit_event.
        main.onBackPressed()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()

        // associate keeps the last bundle for each event name.
        val events = AnalyticsRecorder.events.associate { it.first to it.second }
        assertEquals(1L, events["return_time"]!!.getLong("days"))
        assertEquals(6L, events["return_time"]!!.getLong("hours"))
        assertEquals(3.0, events["start_compare"]!!.getDouble("photos_quantity"), 0.0)
        assertTrue("vote_event" in events)
        // After one vote among three photos, both exit_progress and total_comparisons read 2.
        assertEquals(2.0, events["exit_event"]!!.getDouble("exit_progress"), 0.0)
        assertEquals(2.0, events["exit_event"]!!.getDouble("total_comparisons"), 0.0)
    }
}
