/*
 * Sends named events to Firebase Analytics; the constants above are the event and parameter names.
 * Most methods log an event with no parameters. exitEvent and startCompareEvent attach numeric
 * parameters, and returnTime reports the time since an earlier session as whole days plus leftover
 * hours. Every method except returnTime also writes the event name to the debug log under LOG_TAG.
 */
package app.dorsano.utils

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent

const val LOG_TAG = "event_tag"
const val CLICK_ON_SHOW_AD = "click_on_show_ad"
const val CLICK_ON_GO_PREMIUM = "click_on_go_premium"
const val OPENED_SPECIAL_PRICE_ACTIVITY = "opened_special_price_activity"
const val CLICK_ON_START_BEFORE_AFTER_WITH_PHOTOS = "click_on_start_before_after_with_photos"
const val CLICK_ON_SWAP_BEFORE_AFTER = "click_on_swap_before_after"
const val CLICK_ON_AFTER_IMAGE_HOLDER = "click_on_after_image_holder"
const val DONE_INTRO_PHOTO_COMPARE = "done_intro_photo_compare"
const val SKIP_INTRO_PHOTO_COMPARE = "skip_intro_photo_compare"
const val VOTE_EVENT = "vote_event"
const val EXIT_EVENT = "exit_event"
const val EXIT_PROGRESS = "exit_progress"
const val TOTAL_COMPARISONS = "total_comparisons"
const val RETURN_TIME = "return_time"
const val START_COMPARE = "start_compare"
const val PHOTOS_QUANTITY = "photos_quantity"
const val DAYS = "days"
const val HOURS = "hours"

class AnalyticUtil(val context: Context) {

    /**
     * Looked up once for each AnalyticUtil instance and reused by every method.
     */
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun clickOnShowAd() {
        firebaseAnalytics.logEvent(
            CLICK_ON_SHOW_AD,
            null
        )
        Log.d(LOG_TAG, CLICK_ON_SHOW_AD)
    }

    fun clickOnGoPremium() {
        firebaseAnalytics.logEvent(
            CLICK_ON_GO_PREMIUM,
            null
        )
        Log.d(LOG_TAG, CLICK_ON_GO_PREMIUM)
    }

    fun openedSpecialPriceActivity() {
        firebaseAnalytics.logEvent(
            OPENED_SPECIAL_PRICE_ACTIVITY,
            null
        )
        Log.d(LOG_TAG, OPENED_SPECIAL_PRICE_ACTIVITY)

    }

    fun clickOnStartBeforeAfterWithPhotos() {
        firebaseAnalytics.logEvent(
            CLICK_ON_START_BEFORE_AFTER_WITH_PHOTOS,
            null
        )
        Log.d(LOG_TAG, CLICK_ON_START_BEFORE_AFTER_WITH_PHOTOS)

    }

    fun clickOnSwapBeforeAfter() {
        firebaseAnalytics.logEvent(
            CLICK_ON_SWAP_BEFORE_AFTER,
            null
        )
        Log.d(LOG_TAG, CLICK_ON_SWAP_BEFORE_AFTER)

    }

    fun clickOnAfterImageHolder() {
            firebaseAnalytics.logEvent(
        CLICK_ON_AFTER_IMAGE_HOLDER,
        null
        )
        Log.d(LOG_TAG, CLICK_ON_AFTER_IMAGE_HOLDER)

    }

    fun doneIntroPhotoCompare(){
        firebaseAnalytics.logEvent(
            DONE_INTRO_PHOTO_COMPARE,
            null
        )
        Log.d(LOG_TAG, DONE_INTRO_PHOTO_COMPARE)

    }

    fun skipIntroPhotoCompare(){
        firebaseAnalytics.logEvent(
            SKIP_INTRO_PHOTO_COMPARE,
            null
        )

        Log.d(LOG_TAG, SKIP_INTRO_PHOTO_COMPARE)
    }

    fun voteEvent() {
        // An empty Bundle is sent, so this event carries no parameters.
        val bundle = Bundle()
        firebaseAnalytics.logEvent(
            VOTE_EVENT,
            bundle
        )
        Log.d(LOG_TAG, VOTE_EVENT)
    }

    /**
     * Both values are sent as Double parameters of one event.
     */
    fun exitEvent(exitProgress: Double, totalComparisons: Double) {
        firebaseAnalytics.logEvent(EXIT_EVENT) {
            param(EXIT_PROGRESS, exitProgress)
            param(TOTAL_COMPARISONS, totalComparisons)
        }
        Log.d(LOG_TAG, EXIT_EVENT)
    }

    fun startCompareEvent(photosQuantity: Int) {
        firebaseAnalytics.logEvent(START_COMPARE) {
            // Converted so the count is sent as a Double parameter.
            param(PHOTOS_QUANTITY, photosQuantity.toDouble())
        }
        Log.d(LOG_TAG, START_COMPARE)
    }

    fun returnTime(previousSessionTime: Long){
        // Elapsed milliseconds since previousSessionTime; this is negative if that time lies in
        // the future.
        val deltaTime: Long =  System.currentTimeMillis() - previousSessionTime
        // A day is 86,400,000 ms, which fits in Int. Example: a delta of 90,000,000 ms gives days
        // 1; the 3,600,000 ms remainder then gives hours 1.
        val days = (deltaTime / (1000*60*60*24))
        val hours = (deltaTime % (1000*60*60*24)) / (1000*60*60)

        // Unlike the other methods, this one writes nothing to the debug log.
        firebaseAnalytics.logEvent(RETURN_TIME) {
            param(DAYS, days)
            param(HOURS, hours)
        }
    }
}
