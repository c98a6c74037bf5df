/*
 * Sets out what a tournament format provides: starting from image items, building rounds from
 * players or from the previous round, and reporting players, winner and limits.
 */
package app.dorsano.voting.tournament

import app.dorsano.models.ImageItem

abstract class TournamentSystem(playersCount: Int) {
	abstract fun maxGames(): Int
	abstract fun hasNextTour(): Boolean
	abstract fun getWinner(): Player?

	abstract fun startTournament(imageItems: List<ImageItem>): Tour
	abstract fun nextTour(players: ArrayList<Player>): Tour
	abstract fun nextTour(tour: Tour): Tour

	abstract fun getPlayers(): ArrayList<Player>
}
