/*
 * Hosts the photo comparison screen and runs several startup tasks around it. On creation it may
 * launch the comparison intro once, sets up a full-screen secure window, configures Facebook SDK
 * logging and records the session return time. It then asks for ad consent and stores whether ads
 * may be personalized. Each resume asks Play for a flexible update and offers it at most once, as
 * tracked by a stored flag, while the activity itself, as the registered install listener, turns
 * install progress into snackbars. Every touch goes to the zoom helper before normal dispatch, and
 * back presses may be handed to the first child of a NavHostFragment.
 */
package app.dorsano.activities

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment

import app.dorsano.R
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.utils.AnalyticUtil
import app.dorsano.view.listeners.IOnBackPressed

import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.ralnebex.imagezoom.ImageZoomHelper

import java.net.MalformedURLException
import java.net.URL

/**
 * Implements InstallStateUpdatedListener so the update manager can report download and install
 * progress to onStateUpdate.
 */
class ChooseBestPhotoActivity : AppCompatActivity(),
    InstallStateUpdatedListener {

    companion object {
        /**
         * Request code passed to startUpdateFlowForResult to tag the result of the update flow.
         */
        const val REQUEST_CODE_UPDATE_APP = 8
    }
    /**
     * Kept in a field because the form's load listener calls show on it once loading finishes.
     */
    private var form: ConsentForm? = null
    /**
     * Created on first access, which is the first onResume, and registered as listener at that
     * moment; onDestroy unregisters it, and if it was never touched that access creates it first.
     */
    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(this)
        .apply { registerListener(this@ChooseBestPhotoActivity) }
    }
    /**
     * Must be set before the first touch reaches dispatchTouchEvent; a read before then throws
     * UninitializedPropertyAccessException, which the catch there does not handle.
     */
    lateinit var zoomHelper: ImageZoomHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the intro activity is started before this one's layout
        // exists; it starts only when the preference flag is not yet set.
        showPhotoCompareTutorialIfNeeded()
        // Window features must be requested before setContentView, so this comes ahead of the
        // layout.
        requestWindowFeature(
            Window.FEATURE_NO_TITLE
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // FLAG_SECURE keeps this window's content out of screenshots and non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        initFacebookSdk()
        // Stores the current time as the new start, so each creation reports relative to the
        // previous creation's timestamp.
        logSessionReturnTime()
        zoomHelper = ImageZoomHelper(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_best_photo)
        // The consent check is asynchronous; its result arrives later through the listener in
        // checkForConsent.
        checkForConsent()
    }

    override fun onResume() {
        appUpdateManager
            .appUpdateInfo
            .addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
                if (!SharedPreferencesRepository(this).isUpdateShowed()) {
                    // Skipped entirely once the update-showed flag is true, so neither the prompt
                    // nor this snackbar appears after the first offered flow.
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        popupSnackbarForCompleteUpdate()
                    } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    ) {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            this,
                            REQUEST_CODE_UPDATE_APP
                        )
                        // The flag is set right after the flow starts, whatever the user then
                        // chooses in it.
                        SharedPreferencesRepository(this).setUpdateShowed(true)
                    }
                }
            }
        super.onResume()
    }

    /**
     * GONE hides the action block view and removes it from layout; blockActions makes it visible
     * again.
     */
    fun allowActions() {
        val view: View = findViewById(R.id.actionBlock)
        view.visibility = View.GONE
    }

    fun blockActions() {
        val view: View = findViewById(R.id.actionBlock)
        view.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // With no fragments attached there is nothing to go back from, so the press is dropped.
        if (supportFragmentManager.fragments.isEmpty()) {
            return
        }
        // While the first-start flag is set, back presses are ignored.
        if (SharedPreferencesRepository(this).isFirstStart()) {
            return
        }
        // Only the first top-level fragment is checked; if it is a NavHostFragment whose first
        // child implements IOnBackPressed, that child handles the press and the default behaviour
        // is skipped.
        when (val fragment = supportFragmentManager.fragments[0]) {
            is NavHostFragment -> {
                if (fragment.childFragmentManager.fragments.isNotEmpty()) {
                    val fragmentBackPressed = fragment.childFragmentManager.fragments[0]
                    if (fragmentBackPressed is IOnBackPressed) {
                        fragmentBackPressed.onBackPressed()
                        return
                    }
                }
            }
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        appUpdateManager.unregisterListener(this)
        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return try {
            // The zoom helper gets the event first; when it returns true, normal dispatch to the
            // views is skipped.
            zoomHelper.onDispatchTouchEvent(ev) || super.dispatchTouchEvent(ev)
        } catch (exception: IllegalArgumentException) {
            // An IllegalArgumentException thrown during dispatch is swallowed and the event is
            // reported as not handled.
            false
        }
    }

    private fun showPhotoCompareTutorialIfNeeded() {
        val sharedPreferencesRepository = SharedPreferencesRepository(this)
        // When the stored flag is already true the intro has been launched before, so nothing
        // happens; otherwise the flag is set before the intro starts, so it launches only once.
        if (sharedPreferencesRepository.isPhotoCompareFirstStart()) {
            return
        }
        sharedPreferencesRepository.setPhotoCompareFirstStart(true)
        startActivity(Intent(this, IntroCompareActivity::class.java))
    }

    override fun onStateUpdate(state: InstallState) {
        // DOWNLOADED brings up the persistent install prompt; a status of 10 shows a long-duration
        // message; all other statuses are ignored.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate()
        } else if (state.installStatus() == 10) {
            val snackbar = Snackbar.make(
                findViewById<FrameLayout>(R.id.frameLayout2),
                resources.getString(R.string.perform_the_installation),
                Snackbar.LENGTH_LONG
            )
            snackbar.view.setBackgroundColor(resources.getColor(R.color.surfaceColor))
            snackbar.show()
        }
    }

    /* Displays the snackbar notification and call to action. */
    private fun popupSnackbarForCompleteUpdate() {
        // LENGTH_INDEFINITE keeps the prompt on screen until the user taps install or it is
        // dismissed; frameLayout2 must exist in the current layout to act as the parent.
        val snackbar = Snackbar.make(
            findViewById<FrameLayout>(R.id.frameLayout2),
            resources.getString(R.string.update_is_ready_to_install),
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.view.setBackgroundColor(resources.getColor(R.color.surfaceColor))
        snackbar.setActionTextColor(resources.getColor(R.color.secondary))
        // completeUpdate asks Play to install the downloaded flexible update.
        snackbar.setAction(resources.getString(R.string.install)) { appUpdateManager.completeUpdate() }
        snackbar.show()
    }

    private fun checkForConsent() {
        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIds = arrayOf(getString(R.string.admob_publisher_id))

        // Looks up the consent status for the single publisher id; PERSONALIZED and
        // NON_PERSONALIZED are saved directly.
        consentInformation.requestConsentInfoUpdate(
            publisherIds,
            object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus?) {
                    val sharedPreferencesRepository = SharedPreferencesRepository(this@ChooseBestPhotoActivity)
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED ->
                            sharedPreferencesRepository.setPersonalizedAd(true)

                        ConsentStatus.NON_PERSONALIZED ->
                            sharedPreferencesRepository.setPersonalizedAd(false)

                        // UNKNOWN shows the consent form only when the request location is in the
                        // EEA or cannot be determined; elsewhere non-personalized is stored.
                        ConsentStatus.UNKNOWN -> {
                            val consentInformation = ConsentInformation.getInstance(baseContext)
                            if (consentInformation.isRequestLocationInEeaOrUnknown) {
                                requestConsent()
                            } else {
                                sharedPreferencesRepository.setPersonalizedAd(false)
                            }
                        }
                        // A null status leaves the stored preference unchanged.
                        null -> Unit
                    }
                }

                // On failure nothing is stored, so the previous preference value stays.
                override fun onFailedToUpdateConsentInfo(errorDescription: String?) {}
            })
    }

    private fun requestConsent() {
        // Stays null if the privacy URL string is malformed, and the form is then built with that
        // null.
        var privacyUrl: URL? = null
        try {
            privacyUrl = URL(getString(R.string.privacy_url))
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        // The form offers both personalized and non-personalized choices; load is asynchronous,
        // and the listener shows the form once it is loaded.
        form = ConsentForm.Builder(this, privacyUrl)
            .withListener(object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    try {
                        // Any exception from show is caught so that a failed display does not
                        // crash the activity.
                        form?.show()
                    } catch (e: Exception) {
                        System.out.println()
                    }
                }

                override fun onConsentFormOpened() {}

                override fun onConsentFormClosed(
                    consentStatus: ConsentStatus?,
                    userPrefersAdFree: Boolean
                ) {
                    val sharedPreferencesRepository =
                        SharedPreferencesRepository(this@ChooseBestPhotoActivity)
                    // Only an explicit PERSONALIZED choice enables personalized ads; UNKNOWN falls
                    // back to non-personalized, and null changes nothing.
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED ->
                            sharedPreferencesRepository.setPersonalizedAd(true)

                        ConsentStatus.NON_PERSONALIZED ->
                            sharedPreferencesRepository.setPersonalizedAd(false)

                        ConsentStatus.UNKNOWN ->
                            sharedPreferencesRepository.setPersonalizedAd(false)
                        null -> Unit
                    }
                }

                override fun onConsentFormError(errorDescription: String) {}
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()
        form?.load()
    }

    private fun initFacebookSdk() {
        // Turns on SDK debug mode, app-event logging output and automatic app-event logging.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        FacebookSdk.setAutoLogAppEventsEnabled(true)
    }

    private fun logSessionReturnTime() {
        val sharedPreferencesRepository = SharedPreferencesRepository(this)
        val sessionStartDate = sharedPreferencesRepository.getSessionStartDate()
        // Return time is reported only when the stored start value is greater than -1; for
        // example, a stored -1 skips the report, while a real timestamp is passed to AnalyticUtil.
        if (sessionStartDate > -1f) {
            AnalyticUtil(this).returnTime(sessionStartDate)
        }
        sharedPreferencesRepository.setSessionStartDate(System.currentTimeMillis())
    }
}
