/*
 * Holds the games of one round in play order.
 */
package app.dorsano.voting.tournament

class Tour {
	var mGames: ArrayList<Game> = arrayListOf()
}
