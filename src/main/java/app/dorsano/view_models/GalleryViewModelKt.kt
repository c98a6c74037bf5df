@file:JvmName("GalleryViewModelKt")

package app.dorsano.view_models

// Sort States
const val SORT_BY_FOLDER = 0
/**
 * GalleryViewModel.useSort acts only on SORT_BY_FOLDER; HIDE_MENU_STATE also lists hidden folders.
 */
const val SORT_BY_DATE_NEW_FIRST = 1
const val SORT_BY_DATE_OLD_FIRST = 2
const val SORT_BY_RATE_MAX = 3
const val SORT_BY_RATE_MIN = 4
const val SORT_BY_EMOJI_MAX = 5
const val SORT_BY_EMOJI_MIN = 6


// Menu States
const val NO_MENU_STATE = 0
const val DEL_MENU_STATE = 1
const val CHALLENGE_MENU_STATE = 2
const val BEGIN_MENU_STATE = 3
const val HIDE_MENU_STATE = 4
