@file:JvmName("CategoryUtilKt")

package app.dorsano.utils

/**
 * Bounds of the scale used by ratingToCategory: maxRate maps to 5 and minRate maps to 1.
 */
const val MAX_CATEGORY = 5
const val MIN_CATEGORY = 1
