/*
 * Updates two images' ratings in place after one match: the game result is turned into a pair of
 * Elo scores, EloRating computes both new ratings, and each item's rating field is overwritten
 * with its result.
 */
package app.dorsano.voting.elo

import app.dorsano.models.ImageItem
import app.dorsano.voting.tournament.GameStatus

class EloImageCalc {

    fun calcNewRating(firstItem: ImageItem, secondItem: ImageItem, gameStatus: GameStatus) {
        val newRating: EloRating? = when (gameStatus) {
            GameStatus.WINNER1 -> EloRating(firstItem, secondItem, WIN_SCORE, LOOSE_SCORE)
            GameStatus.WINNER2 -> EloRating(firstItem, secondItem, LOOSE_SCORE, WIN_SCORE)
            GameStatus.TIE -> EloRating(firstItem, secondItem, DRAW_SCORE, DRAW_SCORE)
            else -> null
        }
        firstItem.rating = newRating!!.firstPlayerRating
        secondItem.rating = newRating.secondPlayerRating
    }
}
