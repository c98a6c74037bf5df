@file:JvmName("AnalyticUtilKt")

package app.dorsano.utils

/**
 * These strings are the exact event and parameter names sent to Firebase. Renaming one makes
 * reports treat it as a different event.
 */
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
