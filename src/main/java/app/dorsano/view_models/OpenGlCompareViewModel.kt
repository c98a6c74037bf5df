/*
 * Drives a two-image comparison. It maps the pointer's horizontal position to a vote state and
 * reports readiness once both bitmaps and a display width are known. When the button is pressed,
 * it runs an Elo calculation on the game's two images and hands the game to the listener. Setting
 * either bitmap triggers the readiness check, so displayWidth should be set before the bitmaps
 * arrive. Otherwise isDataReady stays false until a bitmap is set again. game and listener must be
 * non-null before buttonClick.
 */
package app.dorsano.view_models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.dorsano.models.CompareViewState
import app.dorsano.models.ExifBitmap
import app.dorsano.view.custom_views.compare_view.ICompareViewListener
import app.dorsano.view.listeners.IOnComparedListener
import app.dorsano.voting.elo.EloImageCalc
import app.dorsano.voting.tournament.Game
import app.dorsano.voting.tournament.GameStatus

class OpenGlCompareViewModel : ViewModel() {
    var game: Game? = null
    var displayWidth: Int = 0
    var displayHeight: Int = 0
    var firstBitmap: ExifBitmap? = null
        set(value) {
            field = value
            initIfNeed()
        }
    var secondBitmap: ExifBitmap? = null
        set(value) {
            field = value
            initIfNeed()
        }
    val state = MutableLiveData(CompareViewState.SKIP)
    var listener : IOnComparedListener?= null
    var compareListener: ICompareViewListener? = object : ICompareViewListener {
        override fun onPointerMoving(x: Int) {
            // Pointer near the left edge votes right, near the right edge votes left
            val percentPosition = percentPosition(x)
            // With displayWidth 1000, x = 250 gives 25 and VOTE_RIGHT, and x = 800 gives 80 and
            // VOTE_LEFT. Exactly 30 or 70 stays SKIP.
            val newState = if (percentPosition < 30) CompareViewState.VOTE_RIGHT
            else if (percentPosition > 70) CompareViewState.VOTE_LEFT
            else {
                CompareViewState.SKIP
            }
            // Posts only on a change, so observers are not flooded while the pointer moves.
            if (state.value != newState) {
                state.postValue(newState)
            }
        }
    }


    val isDataReady = MutableLiveData(false)

    private fun percentPosition(x: Int): Int {
        // Integer division truncates the result. displayWidth must be positive, because zero makes
        // this throw.
        return x * 100 / displayWidth
    }

    private fun initIfNeed() {
        // Only ever posts true; setting a bitmap back to null does not reset the flag.
        if (displayWidth > 0 && firstBitmap != null && secondBitmap != null) isDataReady.postValue(
                true
            )
    }

    fun buttonClick() {
        // A null state counts as a tie, the same as SKIP.
        when (state.value) {
            CompareViewState.VOTE_LEFT -> {
                calcNewRating(GameStatus.WINNER1)
            }
            CompareViewState.VOTE_RIGHT -> {
                calcNewRating(GameStatus.WINNER2)
            }
            else -> {
                calcNewRating(GameStatus.TIE)
            }
        }
    }

    fun calcNewRating(gameStatus: GameStatus) {
        val eloImageCalc = EloImageCalc()
        // player1 pairs with WINNER1, which matches VOTE_LEFT, and player2 pairs with WINNER2.
        eloImageCalc.calcNewRating(game!!.player1.imageItem, game!!.player2.imageItem, gameStatus)
        game!!.status = gameStatus
        // A null listener throws here, after the rating and status have already been applied.
        val comparedListener = listener!!
        game?.let { comparedListener.onCompared(it) }
    }
}
