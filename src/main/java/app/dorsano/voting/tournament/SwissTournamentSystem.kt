/*
 * Runs a Swiss-style tournament over image items. startTournament wraps each item in a Player and
 * passes the players to nextTour(players), which resets all state and builds the first round. Each
 * later round comes from nextTour(tour), which sorts players into groups by their last result and
 * pairs them within each group. getWinner and getPlayers read only the latest round, which
 * mCurrentTour selects from mTours.
 */
package app.dorsano.voting.tournament

import app.dorsano.models.ImageItem
import kotlin.math.log2
import kotlin.math.roundToInt

class SwissTournamentSystem(playersCount: Int) : TournamentSystem(playersCount) {

	/**
	 * Every round built since the last reset, in play order; getWinner's tie-break reads all of
	 * them.
	 */
	private var mTours: ArrayList<Tour> = arrayListOf()
	/**
	 * Index of the latest round in mTours, or -1 before any round exists; getWinner and getPlayers
	 * return empty results at -1.
	 */
	private var mCurrentTour: Int = -1
	private var mPlayersCount: Int = 0

	init {
		mPlayersCount = playersCount
	}

	/**
	 * Number of rounds allowed, log2 of the player count rounded: 8 players give 3, and 7 give
	 * round(2.81) = 3.
	 */
	private fun maxTours() = (log2(mPlayersCount.toDouble())).roundToInt()

	/**
	 * Each round has count/2 games, and an odd count leaves out the bye: 8 players give 3 * 4 =
	 * 12, and 7 give 3 * 6 / 2 = 9.
	 */
	override fun maxGames() = if (mPlayersCount % 2 == 0) maxTours() * mPlayersCount / 2 else maxTours() * (mPlayersCount - 1) / 2

	override fun hasNextTour() = mCurrentTour + 1 < maxTours()

	fun currentTour() = mCurrentTour

	override fun startTournament(imageItems: List<ImageItem>): Tour {
		val players = arrayListOf<Player>()
		imageItems.forEach { players.add(Player(it)) }

		return nextTour(players)
	}

	override fun nextTour(players: ArrayList<Player>): Tour {

		// Starting a tournament discards all earlier rounds and takes the size of the new list as
		// the player count.
		mCurrentTour = -1
		mPlayersCount = players.size
		mTours.clear()

		val tour = Tour()

		if (players.size%2 != 0) {
			// Takes the last player out of the caller's list, so the list passed in is changed.
			val byePlayer = players.removeAt(players.size-1)
			tour.mGames.add(Game(byePlayer, Player(ImageItem("", 0L, "", false, 0, 0, 0, 0L)), GameStatus.WINNER1))
		}

		mCurrentTour++
		tour.mGames.addAll(makeGamesFromGroup(players))
		mTours.add(tour)

		return tour
	}

	fun isFinish(): Boolean {
		return mCurrentTour == maxTours() - 1
	}

	override fun getWinner(): Player? {
		if (mCurrentTour == -1) {
			return null
		}

		val players = ArrayList<Player>()

		mTours[mCurrentTour].mGames.forEach { game ->
			players.add(game.player1)
			players.add(game.player2)
		}

		if (players.size > 1) {
			// Ascending order puts the top scores at the end, and the loop below counts how many
			// players share the last score.
			players.sortBy { it.scope }
		}

		var topRatingCount = 1

		var i = players.lastIndex
		while (i > 0 && players[i].scope == players[i-1].scope) {
			topRatingCount++
			i--
		}

		var index = players.lastIndex

		// При равенстве очков выигрывает тот, у кого больше очков побеждённых соперников
		if (topRatingCount > 1) {
			// Below any sum, so the tied player with the highest sum wins, the last sorted on equal sums.
			var candidate = -Double.MAX_VALUE

			for (j in 0..<topRatingCount) {
				val player1 = players[players.lastIndex - j]
				var personalScope = 0.0

				// Adds the scope of each opponent this player beat and subtracts the scope of each
				// one it lost to, across every stored round, looking opponents up among the
				// current round's players.
				for (tour in mTours) {
					for (game in tour.mGames) {
						if (game.player1.imageItem.id == player1.imageItem.id) {
							players.forEach { player2 ->
								if (player2.imageItem.id == game.player2.imageItem.id) {
									if (game.getGameStatus() == GameStatus.WINNER1) {
										personalScope += player2.scope
									} else if (game.getGameStatus() == GameStatus.WINNER2) {
										personalScope -= player2.scope
									}
								}
							}
						} else if (game.player2.imageItem.id == player1.imageItem.id) {
							players.forEach { player2 ->
								if (player2.imageItem.id == game.player1.imageItem.id) {
									if (game.getGameStatus() == GameStatus.WINNER1) {
										personalScope -= player2.scope
									} else if (game.getGameStatus() == GameStatus.WINNER2) {
										personalScope += player2.scope
									}
								}
							}
						}
					}
				}

				if (personalScope > candidate) {
					candidate = personalScope
					index = players.lastIndex - j
				}
			}

			// The chosen player gains one point so it stands alone at the top; each call adds
			// another point.
			players[index].scope++

			return players[index]
		}

		return players.last()
	}

	override fun getPlayers(): ArrayList<Player> {
		if (mCurrentTour == -1) {
			return arrayListOf()
		}

		val players = ArrayList<Player>()
		mTours[mCurrentTour].mGames.forEach { game ->
			players.add(game.player1)
			players.add(game.player2)
		}

		// Players with a blank item id are dropped, and the rest are listed highest scope first.
		return ArrayList(players.filter { it.imageItem.id.isNotBlank() }.sortedByDescending { it.scope })
	}

	override fun nextTour(tour: Tour): Tour {

		// Past the round limit this returns an empty Tour and changes no state.
		if (!hasNextTour()) {
			return Tour()
		}

		val winnersGroup = ArrayList<Player>()
		val losersGroup = ArrayList<Player>()
		val tiesGroup = ArrayList<Player>()

		tour.mGames.forEach { game ->
			if (game.getGameStatus() == GameStatus.WINNER1) {
				winnersGroup.add(game.player1)

				if (game.player2.isValid())
					losersGroup.add(game.player2)
			} else if (game.getGameStatus() == GameStatus.WINNER2) {
				losersGroup.add(game.player1)
				winnersGroup.add(game.player2)
			} else if (game.getGameStatus() == GameStatus.TIE) {
				tiesGroup.add(game.player1)
				tiesGroup.add(game.player2)
			}
		}

		val newTour = Tour()

		// With an odd count one player sits out: the last loser if there is one, else the last
		// tied player, else the last winner.
		if (mPlayersCount%2 != 0) {
			if (losersGroup.isNotEmpty()) {
				val byePlayer = losersGroup.removeAt(losersGroup.size-1)
				newTour.mGames.add(Game(byePlayer, Player(ImageItem("", 0L, "", false, 0, 0, 0, 0L)), GameStatus.WINNER1))
			} else if (tiesGroup.isNotEmpty()) {
				val byePlayer = tiesGroup.removeAt(tiesGroup.size-1)
				newTour.mGames.add(Game(byePlayer, Player(ImageItem("", 0L, "", false, 0, 0, 0, 0L)), GameStatus.WINNER1))
			} else if (winnersGroup.isNotEmpty()) {
				val byePlayer = winnersGroup.removeAt(winnersGroup.size-1)
				newTour.mGames.add(Game(byePlayer, Player(ImageItem("", 0L, "", false, 0, 0, 0, 0L)), GameStatus.WINNER1))
			}
		}

		val winnersOdd = winnersGroup.size.mod(2) != 0
		val losersOdd = losersGroup.size.mod(2) != 0
		val tiesOdd = tiesGroup.size.mod(2) != 0

		// When two groups have odd sizes, a random member of the lower group moves up, so both
		// sizes become even and every player in them gets a game.
		if (winnersOdd && losersOdd) {
			val index = getRandomInt(0, losersGroup.lastIndex)
			winnersGroup.add(losersGroup[index])
			losersGroup.removeAt(index)
		} else if (winnersOdd && tiesOdd) {
			val index = getRandomInt(0, tiesGroup.lastIndex)
			winnersGroup.add(tiesGroup[index])
			tiesGroup.removeAt(index)
		} else if (losersOdd && tiesOdd) {
			val index = getRandomInt(0, losersGroup.lastIndex)
			tiesGroup.add(losersGroup[index])
			losersGroup.removeAt(index)
		}

		// The order by scope decides who meets whom in makeGamesFromGroup.
		winnersGroup.sortBy { it.scope }
		losersGroup.sortBy { it.scope }
		tiesGroup.sortBy { it.scope }

		mCurrentTour++

		newTour.mGames.addAll(makeGamesFromGroup(winnersGroup))
		newTour.mGames.addAll(makeGamesFromGroup(losersGroup))
		newTour.mGames.addAll(makeGamesFromGroup(tiesGroup))

		mTours.add(newTour)

		return newTour
	}

	private fun getRandomInt(from: Int, to: Int): Int {
		// Picks a value in from..to inclusive, or returns from when the range holds one value or
		// none.
		return if (from < to) (from..to).random() else from
	}

	private fun makeGamesFromGroup(group: List<Player>): ArrayList<Game> {
		val games = ArrayList<Game>()

		// Pairs the first half with the second half by position: a sorted group [a, b, c, d] gives
		// a-c and b-d, and in an odd group the last player gets no game.
		for (i in 0..<group.size / 2) {
			val player1 = group[i]
			val player2 = group[i + group.size / 2]

			games.add(Game(player1, player2))
		}

		return games
	}

}
