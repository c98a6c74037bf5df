package app.dorsano.utils

import kotlin.math.roundToInt

/**
 * Turns a tournament score into whole stars, MIN_CATEGORY for no points up to MAX_CATEGORY for
 * the winner's score.
 */
class ScoreConverter(private val winnerRating: Float) {

    fun scoreToStars(score: Float): Float {
        val stars = CategoryUtil(0f, winnerRating).ratingToCategory(score)
        // A winner without points makes the scale undefined; every player then gets the top mark.
        return if (stars.isNaN()) MAX_CATEGORY.toFloat() else stars.roundToInt().toFloat()
    }
}
