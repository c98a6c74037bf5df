/*
 * Stores app settings and one-time flags in one private SharedPreferences file, each value behind
 * a getter with a default and a setter. Every setter commits with apply(), which updates the
 * in-memory values at once and writes to disk in the background, so a read right after a set sees
 * the new value. Key names and defaults are top-level constants, some public for use elsewhere.
 */
package app.dorsano.repositories

import android.content.Context
import android.content.SharedPreferences
import app.dorsano.view_models.SORT_BY_DATE_NEW_FIRST
import app.dorsano.view_models.SORT_BY_FOLDER

class SharedPreferencesRepository(val context: Context) {

    /**
     * Opened once per instance from the context; all getters and setters below share it.
     */
    private var prefs: SharedPreferences = context.getSharedPreferences(
        PREF_FILE_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Reads the tutorial-shown key, so it is false until setFirstStart(true) has been stored.
     */
    fun isFirstStart() = prefs.getBoolean(IS_TUTORIAL_SHOWN, false)

    fun setFirstStart(value: Boolean) {
        prefs.edit().putBoolean(IS_TUTORIAL_SHOWN, value).apply()
    }

    /**
     * Yields NOT_SET (-1.0f) until setFirstRunDate has stored a value.
     */
    fun getFirstRunDate() =
        prefs.getFloat(FIRST_RUN_DATE, NOT_SET)

    fun setFirstRunDate(value: Float) {
        prefs.edit().putFloat(FIRST_RUN_DATE, value).apply()
    }

    /**
     * Yields NOT_SET_LONG (-1L) before any session start is stored.
     */
    fun getSessionStartDate() = prefs.getLong(SESSION_START, NOT_SET_LONG)

    fun setSessionStartDate(date: Long) = prefs.edit().putLong(SESSION_START, date).apply()

    fun isVoting() = prefs.getBoolean(IS_VOTING_IN_GOOGLE, false)

    /**
     * Only ever writes true; nothing here clears the flag.
     */
    fun setGoogleVoting() = prefs.edit().putBoolean(IS_VOTING_IN_GOOGLE, true).apply()

    /**
     * Unset sorting falls back to SORT_BY_FOLDER.
     */
    fun getGallerySort() = prefs.getInt(GALLERY_SORT_KEY, SORT_BY_FOLDER)

    fun setGallerySort(value: Int) {
        prefs.edit().putInt(GALLERY_SORT_KEY, value).apply()
    }

    /**
     * Defaults to VOTING_FULLSCREEN (0); VOTING_BOTH (1) is the other voting constant defined
     * here.
     */
    fun getVotingType() = prefs.getInt(VOTING_KEY, VOTING_FULLSCREEN)

    fun setVotingType(value: Int) {
        prefs.edit().putInt(VOTING_KEY, value).apply()
    }

    fun getShowRating() = prefs.getBoolean(SHOW_RATING_KEY, false)

    fun setShowRating(value: Boolean) {
        prefs.edit().putBoolean(SHOW_RATING_KEY, value).apply()
    }

    /**
     * Unlike the other display flags, progress text defaults to shown (true).
     */
    fun getShowProgress() = prefs.getBoolean(SHOW_PROGRESS_TEXT_KEY, true)

    fun setShowProgress(value: Boolean) {
        prefs.edit().putBoolean(SHOW_PROGRESS_TEXT_KEY, value).apply()
    }

    fun isSliderShown() = prefs.getBoolean(IS_SLIDER_SHOWN, false)

    /**
     * One-way: marks the slider shown with no way to reset it from this class.
     */
    fun setSliderShown() {
        prefs.edit().putBoolean(IS_SLIDER_SHOWN, true).apply()
    }

    /**
     * Defaults to SORT_BY_DATE_NEW_FIRST, unlike the gallery sort, which defaults to SORT_BY_FOLDER.
     */
    fun getFolderSort() = prefs.getInt(FOLDER_SORT_KEY, SORT_BY_DATE_NEW_FIRST)

    fun setFolderSort(value: Int) {
        prefs.edit().putInt(FOLDER_SORT_KEY, value).apply()
    }

    /**
     * Personalized ads stay off until explicitly set.
     */
    fun isPersonalizedAd() = prefs.getBoolean(IS_PERSONALIZED_AD, false)

    fun setPersonalizedAd(value: Boolean) {
        prefs.edit().putBoolean(IS_PERSONALIZED_AD, value).apply()
    }

    fun isPhotoCompareFirstStart() = prefs.getBoolean(IS_PHOTO_COMPARE_TUTORIAL_SHOWN, false)

    fun setPhotoCompareFirstStart(value: Boolean) {
        prefs.edit().putBoolean(IS_PHOTO_COMPARE_TUTORIAL_SHOWN, value).apply()
    }

    /**
     * Falls back to 3 when nothing has been stored.
     */
    fun getTournamentToShow() = prefs.getInt(TOURNAMENT_TO_SHOW, 3)

    fun setTournamentToShow(value: Int) {
        prefs.edit().putInt(TOURNAMENT_TO_SHOW, value).apply()
    }

    fun geTournamentCount() = prefs.getInt(TOURNAMENT_COUNT, 0)

    /**
     * Read-then-write increment: a stored count of 0 becomes 1, and a missing key counts as 0.
     */
    fun increaseTournamentCount() {
        val tournamentCount = geTournamentCount()
        prefs.edit().putInt(TOURNAMENT_COUNT, tournamentCount + 1).apply()
    }

    /**
     * Ads default to shown; storing false turns them off.
     */
    fun isShowAd() = prefs.getBoolean(IS_SHOW_AD, true)

    fun setIsShowAd(value: Boolean) {
        prefs.edit().putBoolean(IS_SHOW_AD, value).apply()
    }

    fun isUpdateShowed() = prefs.getBoolean(IS_SHOW_UPDATE, false)

    fun setUpdateShowed(value: Boolean) {
        prefs.edit().putBoolean(IS_SHOW_UPDATE, value).apply()
    }

    // old premium
    fun isOldPremium() = prefs.getBoolean(IS_OLD_PREMIUM, false)

    fun setOldPremium(value: Boolean) {
        prefs.edit().putBoolean(IS_OLD_PREMIUM, value).apply()
    }

    // new premium
    fun isNewPremium() = prefs.getBoolean(IS_NEW_PREMIUM, false)

    fun setNewPremium(value: Boolean) {
        prefs.edit().putBoolean(IS_NEW_PREMIUM, value).apply()
    }

    // show screen with button to get app with premium if user's premium
    fun isShowedOldPremiumGetAppScreen() = prefs.getBoolean(IS_OLD_PREMIUM_GET_APP_SCREEN_SHOWED, false)

    fun setShowedOldPremiumGetAppScreen(value: Boolean) {
        prefs.edit().putBoolean(IS_OLD_PREMIUM_GET_APP_SCREEN_SHOWED, value).apply()
    }

    // show screen if user has premium from the app and try to activate in this app
    fun isShowedActivatePremiumScreen() = prefs.getBoolean(IS_ACTIVATE_PREMIUM_SCREEN_SHOWED, false)

    fun setShowedActivatePremiumScreen(value: Boolean) {
        prefs.edit().putBoolean(IS_ACTIVATE_PREMIUM_SCREEN_SHOWED, value).apply()
    }

    // show dialog about premium in another app if user has
    fun isOutAppHasPremiumScreen() = prefs.getBoolean(IS_OUT_APP_HAS_PREMIUM, false)

    fun setOutAppHasPremiumScreen(value: Boolean) {
        prefs.edit().putBoolean(IS_OUT_APP_HAS_PREMIUM, value).apply()
    }

}

/**
 * Name of the private preferences file every instance opens.
 */
const val PREF_FILE_NAME = "settings_pref"
const val IS_TUTORIAL_SHOWN = "is_tutorial_shown"
const val FIRST_RUN_DATE = "first_run_date"
const val SESSION_START = "session_start"
const val IS_VOTING_IN_GOOGLE = "is_voting_in_google"
const val IS_SLIDER_SHOWN = "is_slider_shown"

/**
 * Sentinels returned when the first-run date or session start was never stored.
 */
const val NOT_SET = -1.0f
const val NOT_SET_LONG = -1L
const val GALLERY_SORT_KEY = "gallery_sort"
const val VOTING_KEY = "voting"
const val SHOW_RATING_KEY = "show_rating"
const val SHOW_PROGRESS_TEXT_KEY = "show_progress_text"
const val FOLDER_SORT_KEY = "folder_sort"
/**
 * Kept private, so only this file reads or writes this key.
 */
private const val IS_PERSONALIZED_AD = "is_personalized_ad"

const val VOTING_FULLSCREEN = 0
const val VOTING_BOTH = 1

const val TOURNAMENT_COUNT = "tournament_count"

const val IS_PHOTO_COMPARE_TUTORIAL_SHOWN = "is_photo_compare_tutorial_shown"
const val TOURNAMENT_TO_SHOW = "tournament_to_show"
const val IS_SHOW_AD = "is_show_ad"

private const val IS_SHOW_UPDATE = "is_show_update"
private const val IS_OLD_PREMIUM = "is_old_premium"
private const val IS_NEW_PREMIUM = "is_new_premium"
private const val IS_OLD_PREMIUM_GET_APP_SCREEN_SHOWED = "is_old_premium_get_app"
private const val IS_ACTIVATE_PREMIUM_SCREEN_SHOWED = "is_activate_premium_app"
private const val IS_OUT_APP_HAS_PREMIUM = "is_out_app_has_prem"
