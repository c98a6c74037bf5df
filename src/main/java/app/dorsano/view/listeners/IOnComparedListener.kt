/*
 * Callback handing a Game back, matching CompareViewModel.onCompared's signature.
 */
package app.dorsano.view.listeners

import app.dorsano.voting.tournament.Game

interface IOnComparedListener {

    fun onCompared(game: Game)

}
