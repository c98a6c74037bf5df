/*
 * Computes updated Elo ratings for two images from their current ratings, match counts and the
 * scores they earned in one match. All of the work happens in the constructor, and the results are
 * left in two public fields while the items themselves stay unchanged.
 */
package app.dorsano.voting.elo

import app.dorsano.models.ImageItem
import kotlin.math.pow
import kotlin.math.roundToInt

const val DENOMINATOR = 400

const val WIN_SCORE = 1.0

const val DRAW_SCORE = 0.5

const val LOOSE_SCORE = 0.0

const val DEFAULT_RATING = 1400

class EloRating(firstItem: ImageItem, secondItem: ImageItem, scoreFirstPlayer: Double, scoreSecondPlayer: Double) {

    var firstPlayerRating = 0
    var secondPlayerRating = 0

    init {
        val kFactors = calculateKFactors(firstItem.matchesCount, secondItem.matchesCount)
        val firstKFactor = kFactors.first
        val secondKFactor = kFactors.second
        // Each side's expected score comes from the rating gap on a 400-point scale; for 1400
        // against 1600 the first gets 1/(1+10^0.5) ≈ 0.24 and the second ≈ 0.76, and the two add
        // up to 1.
        val firstExpectedProbability: Double = 1.0 / (1.0 + 10.0.pow(
            (secondItem.rating.toDouble() - firstItem.rating.toDouble()) / DENOMINATOR.toDouble()
        ))
        val secondPlayerExpectedProbability: Double = 1.0 / (1.0 + 10.0.pow(
            (firstItem.rating.toDouble() - secondItem.rating.toDouble()) / DENOMINATOR.toDouble()
        ))

        // Example: K 30, a win (1.0) and an expected score of 0.24 give 1400 + 22.8, which rounds
        // to 1423.
        firstPlayerRating = (firstItem.rating +
                firstKFactor * (scoreFirstPlayer - firstExpectedProbability)).roundToInt()
        secondPlayerRating = (secondItem.rating +
                secondKFactor * (scoreSecondPlayer - secondPlayerExpectedProbability)).roundToInt()
    }

    /**
     * Newer items move faster: K is 30 up to 30 matches, 15 up to 2400, and 10 above that or for a
     * negative count.
     */
    private fun calculateKFactors(firstPlayerMatchesCount: Int, secondPlayerMatchesCount: Int): Pair<Double, Double> {
        val firstKFactor = when (firstPlayerMatchesCount) {
            in 0..30 -> 30.0
            in 31..2400 -> 15.0
            in 2401..Int.MAX_VALUE -> 10.0
            else -> 10.0
        }
        val secondKFactor = when (secondPlayerMatchesCount) {
            in 0..30 -> 30.0
            in 31..2400 -> 15.0
            in 2401..Int.MAX_VALUE -> 10.0
            else -> 10.0
        }
        return Pair(firstKFactor, secondKFactor)
    }

}
