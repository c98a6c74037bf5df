/*
 * Drives OpenGlCompareViewModel on a 1000-pixel-wide display, so a pixel x is x/10 percent of the
 * width. moveTo feeds a pointer position to compareListener and runs queued main-looper work
 * before reading state. Below 30 % the state votes for the right image, from 30 % to 70 % it
 * skips, and at 71 % it votes for the left image. buttonClick then applies the zone's vote: it
 * sets the game status, updates both Elo ratings and hands the same Game to onCompared exactly
 * once.
 */
package app.dorsano.view_models

import app.dorsano.models.CompareViewState
import app.dorsano.models.ImageItem
import app.dorsano.view.listeners.IOnComparedListener
import app.dorsano.voting.tournament.Game
import app.dorsano.voting.tournament.GameStatus
import app.dorsano.voting.tournament.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Pointer zones of the comparison screen and what the vote button does with them. */
@RunWith(RobolectricTestRunner::class)
class OpenGlCompareViewModelTest {

    /**
     * Collects every game passed to onCompared. The loop in buttonAppliesTheVoteOfTheCurrentZone
     * clears it before each case.
     */
    private val compared = ArrayList<Game>()

    private fun viewModel() = OpenGlCompareViewModel().apply {
        displayWidth = 1000
        listener = object : IOnComparedListener {
            override fun onCompared(game: Game) { compared.add(game) }
        }
    }

    private fun OpenGlCompareViewModel.moveTo(x: Int): CompareViewState? {
        compareListener!!.onPointerMoving(x)
        // Runs any work the move queued on the main looper, so state.value reflects this move and
        // not the previous one.
        ShadowLooper.idleMainLooper()
        return state.value
    }

    private fun newGame() = Game(
        Player(ImageItem("left", 0L, "/sdcard/DCIM/left.jpg", false, 0, 0, 0, 1L)),
        Player(ImageItem("right", 0L, "/sdcard/DCIM/right.jpg", false, 0, 0, 0, 1L))
    )

    @Test
    fun pointerNearAnEdgeVotesForTheOtherSide() {
        val viewModel = viewModel()
        assertEquals(CompareViewState.VOTE_RIGHT, viewModel.moveTo(299)) // 29 %
        assertEquals(CompareViewState.SKIP, viewModel.moveTo(300))       // 30 %
        assertEquals(CompareViewState.SKIP, viewModel.moveTo(700))       // 70 %
        assertEquals(CompareViewState.VOTE_LEFT, viewModel.moveTo(710))  // 71 %
        // Moving back from 710 to 0 gives VOTE_RIGHT again, so the zone follows each move rather
        // than sticking.
        assertEquals(CompareViewState.VOTE_RIGHT, viewModel.moveTo(0))
    }

    @Test
    fun buttonAppliesTheVoteOfTheCurrentZone() {
        // Both images start at 1400 with no matches (K 30): the winner gets 1415, the loser 1385.
        val expected = listOf(
            Triple(900, GameStatus.WINNER1, 1415 to 1385),
            Triple(100, GameStatus.WINNER2, 1385 to 1415),
            Triple(500, GameStatus.TIE, 1400 to 1400)
        )
        // x = 900 lies in the left-vote zone, so player1 wins (WINNER1). x = 100 gives WINNER2,
        // and x = 500 gives a TIE. With E = 0.5 and K = 30, a win moves each rating by 15.
        for ((x, status, ratings) in expected) {
            compared.clear()
            // A fresh view model and game for each case keep ratings and status from carrying
            // over.
            val viewModel = viewModel()
            val game = newGame()
            viewModel.game = game
            viewModel.moveTo(x)

            viewModel.buttonClick()

            assertEquals(status, game.getGameStatus())
            assertEquals(ratings, game.player1.imageItem.rating to game.player2.imageItem.rating)
            assertEquals(1, compared.size)
            assertSame(game, compared[0])
            // The status is stored without tallies; CompareViewModel adds them once later.
            assertEquals(0.0, game.player1.scope + game.player2.scope, 0.0)
        }
    }
}
