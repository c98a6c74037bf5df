/*
 * Drives the main screen through Robolectric on a device with a Camera folder of two photos and a
 * Holidays folder of one, rebuilt before every test. Each test opens the screen with openMain,
 * which also stores the screen's controller in mainController. It then clicks views and checks the
 * navigation state, the texts shown, or the intent that shadowOf reports as started. Premium and
 * partner state is set through SharedPreferencesRepository and the shadow package manager before
 * openMain is called, and the screen is opened again after a flag changes.
 */
package app.dorsano

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.dorsano.activities.ActivationPremiumActivity
import app.dorsano.activities.ScreenForOldPremiumActivity
import app.dorsano.fragments.FolderFragment
import app.dorsano.fragments.MainFragment
import app.dorsano.repositories.SharedPreferencesRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J3 main screen and J4 old-premium screens. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the current
     * Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each access builds a new repository over the application; the tests write through one
     * instance and read through another.
     */
    private val prefs get() = SharedPreferencesRepository(app)

    @Before
    fun device() = installDevice(photoFolder("Camera" to 2, "Holidays" to 1))

    /**
     * Registers a package named by the before_after_package string with the shadow package
     * manager, so the app finds the partner installed. Only the activation test calls it.
     */
    private fun installPartner() = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = app.getString(R.string.before_after_package) })

    @Test
    fun folderStripListsThePhotosFoldersAndOpensOne() {
        val main = openMain()
        val strip = main.findViewById<RecyclerView>(R.id.photosRecycler)
        // rows waits for at least three rows: the All entry plus one per folder. Only the first
        // row's position is fixed, so the rest are compared as a set.
        val names = rows(strip, 3).map { it.text(R.id.folderName) }
        assertEquals("All", names[0])
        assertEquals(setOf("Camera", "Holidays"), names.drop(1).toSet())

        // The row is picked by its index in names, which matches rows(strip) because both read the
        // recycler's children in the same order.
        rows(strip)[names.indexOf("Holidays")].findViewById<View>(R.id.rippleView).performClick()
        idleUntil("folder") { main.current is FolderFragment }
        // Checks the navigation graph's destination as well as the fragment type.
        assertEquals(R.id.folderFragment, main.navController.currentDestination!!.id)
        assertEquals("Holidays", main.supportActionBar!!.title)
    }

    @Test
    fun rotationRightAfterAResumeKeepsTheMainScreen() {
        openMain()
        // Pause then resume, then recreate as a rotation does, all on the controller stored by
        // openMain. settle lets posted work run before the check.
        mainController.pause().resume().recreate()
        settle()
        // Reads the recreated activity from the controller, because the instance that openMain
        // returned is replaced by recreate.
        assertTrue(mainController.get().current is MainFragment)
    }

    @Test
    fun accountTextsFollowThePremiumFlags() {
        // var because the screen is opened again after the premium flag changes.
        var main = openMain()
        assertEquals(app.getString(R.string.disable_ads), main.findViewById<View>(android.R.id.content).text(R.id.accountStatus))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.crownButton).visibility)

        // The flag is written before a fresh openMain; the first screen is not checked again.
        prefs.setNewPremium(true)
        main = openMain()
        assertEquals(app.getString(R.string.disable_ads_prem), main.findViewById<View>(android.R.id.content).text(R.id.accountStatus))
        assertEquals(View.GONE, main.findViewById<View>(R.id.crownButton).visibility)
    }

    @Test
    fun partnerLinkOpensTheBuiltDynamicLink() {
        val main = openMain()
        main.findViewById<View>(R.id.getAppButton).performClick()
        // nextStartedActivity takes the intent the click started. Only the link's host and its apn
        // and link query parameters are checked, not the whole string.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val link = intent.data!!
        assertEquals("example.page.link", link.host)
        assertEquals(app.getString(R.string.before_after_package), link.getQueryParameter("apn"))
        assertEquals(app.getString(R.string.before_after_dynamic_link_domain), link.getQueryParameter("link"))
    }

    @Test
    fun oldPremiumGetAppScreenShowsOnceAndItsButtonsWork() {
        prefs.setOldPremium(true)
        val main = openMain()
        // follow checks that the started activity is ScreenForOldPremiumActivity and builds it.
        // The next openMain starts nothing, so the screen is shown only once.
        val screen = follow(main, ScreenForOldPremiumActivity::class.java)
        assertNull(shadowOf(openMain()).nextStartedActivity)

        screen.findViewById<View>(R.id.getAppButton).performClick()
        val link = shadowOf(screen).nextStartedActivity.data!!
        // For an old-premium user, the link parameter is the dynamic link domain followed by the
        // old-premium prefix.
        assertEquals(app.getString(R.string.before_after_dynamic_link_domain) +
                app.getString(R.string.before_after_dynamic_link_old_premium_prefix), link.getQueryParameter("link"))
        assertTrue(screen.isFinishing)

        // A fresh instance built without an intent, so the lately button is tested apart from the
        // screen that has already finished.
        val again = org.robolectric.Robolectric.buildActivity(ScreenForOldPremiumActivity::class.java).setup().get()
        again.findViewById<View>(R.id.latelyButton).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun activationScreenShowsOnceWhenThePartnerIsInstalled() {
        prefs.setOldPremium(true)
        // Ads are turned off and the partner is installed before the screen opens, so the
        // activation screen is started instead of the get-app screen.
        prefs.setIsShowAd(false)
        installPartner()
        val activation = follow(openMain(), ActivationPremiumActivity::class.java)
        assertNull(shadowOf(openMain()).nextStartedActivity)

        activation.findViewById<View>(R.id.getAppButton).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activation).nextStartedActivity.action)
        // Pressing get-app records that the activation screen was answered, which is why a second
        // openMain starts nothing.
        assertTrue(prefs.isOutAppHasPremiumScreen())
        assertTrue(activation.isFinishing)
    }
}
