/*
 * Runs a single-elimination bracket over images. startTournament pads the list with blank players
 * up to a power of two and opens the first tour. nextTour(Tour) then builds each next round from
 * the results of the previous one. Games against a blank player are decided as soon as they are
 * created, so byes advance without a vote. The tour list and index are shared by every method: the
 * round count is fixed by the size of the first tour's list, and getWinner and getPlayers read the
 * recorded tours.
 */
package app.dorsano.voting.tournament

import app.dorsano.models.ImageItem
import kotlin.math.log2
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Если в качестве параметра класса указать 1, то, например,
 * для четырёх участников будет построен 2-раундовый турнир:
 * 4 -> 2 -> 1
 */

class OlympicTournamentSystem(playersCount : Int) : TournamentSystem(playersCount) {

    private val mTours = ArrayList<Tour>()
    private var mCurrentTour = -1   //Индекс текущего тура
    private var mPlayersCount = playersCount
    /**
     * This value is set only from the constructor, so maxGames is playersCount - 1; for example, 8
     * players give 7 games.
     */
    private var mPlayersRealCount = playersCount

    /**
     * With 8 padded players, log2 8 = 3 tours.
     */
    private fun getMaxTours(): Int = log2(mPlayersCount.toDouble()).roundToInt()

    override fun maxGames(): Int = mPlayersRealCount - 1

    override fun hasNextTour() : Boolean = mCurrentTour + 1 < getMaxTours()
    fun currentTour() : Int = mCurrentTour

    override fun startTournament(imageItems: List<ImageItem>) : Tour {
        var slotCount = 1
        var reminder : Int
        val itemsCount = imageItems.size
        // slotCount becomes the smallest power of two not below the item count, and reminder is the
        // number of byes. Example: 5 images give 8 slots and 3 byes.
        while (itemsCount > slotCount)
            slotCount *= 2
        reminder = slotCount - itemsCount

        val players = ArrayList<Player>()
        // A single shared blank player with an empty id follows each of the first reminder images.
        // With 5 images the list is A, blank, B, blank, C, blank, D, E, so A, B and C get byes and
        // D meets E.
        val unknownPlayer = Player(ImageItem("", 0L, "", false, 0, 0, 0, 0L), 0.0)

        for (i in 0 until itemsCount) {
            val image = imageItems[i]
            players.add(Player(image))
            if (reminder > 0) {
                players.add(unknownPlayer)
                reminder--
            }
        }
        return nextTour(players)
    }

    override fun nextTour(players: ArrayList<Player>) : Tour {
        // This clears all tour history, so the bracket restarts from the given list with the index
        // at 0.
        mCurrentTour = -1
        mPlayersCount = players.size
        mTours.clear()
        val nextTour = Tour()
        mCurrentTour++
        nextTour.mGames.addAll(makeGamesFromGroup(players))
        mTours.add(nextTour)
        return nextTour
    }

    fun isFinish() : Boolean = mCurrentTour == getMaxTours() - 1

    override fun getWinner() : Player? {
        if (mCurrentTour == -1) return null
        val game = mTours.last().mGames.last()
        return if (game.getGameStatus() == GameStatus.WINNER1) game.player1 else game.player2
    }

    override fun getPlayers() : ArrayList<Player>{
        if (mCurrentTour == -1) return ArrayList()
        val players = ArrayList<Player>()

        // Tours are walked newest first, and contains relies on the default identity equality, so
        // a Player object reused across rounds is listed once.
        for (counter in 0 until mTours.size) {
            val currentTour = mTours[mTours.size - 1 - counter]
            for (game in currentTour.mGames) {
                if (game.player1.isValid() && !players.contains(game.player1)) players.add(game.player1)
                if (game.player2.isValid() && !players.contains(game.player2)) players.add(game.player2)
            }
        }
        // Blank ids are dropped and players are ordered by score; a win, including a bye, adds 1,
        // so a deeper run ranks higher.
        return ArrayList(players
            .filter { !it.imageItem.id.isBlank() }
            .sortedByDescending { player -> player.scope })
    }

    override fun nextTour(tour : Tour) : Tour {
        if (!hasNextTour()) return Tour()
        val players = ArrayList<Player>()
        // Each game sends one player forward: its winner, or after a tie one of the two by lot.
        for (game in tour.mGames) {
            if (game.getGameStatus() == GameStatus.WINNER1) players.add(game.player1)
            else if (game.getGameStatus() == GameStatus.WINNER2) players.add(game.player2)
            else if (game.getGameStatus() == GameStatus.TIE) players.add(if (Random.nextBoolean()) game.player1 else game.player2)
        }

        val nextTour = Tour()
        mCurrentTour++
        nextTour.mGames.addAll(makeGamesFromGroup(players))
        mTours.add(nextTour)

        return nextTour
    }

    private fun getRandomInt(first : Int, second : Int) : Int {
        return if (first > second)
            Random.nextInt(first, second)
        else
            (first)
    }

    private fun makeGamesFromGroup(group : List<Player>) : ArrayList<Game>{
        val games = ArrayList<Game>()

        val halfSize = group.size / 2
        for (i in 0 until halfSize) {
            val player1 = group[2 * i]
            val player2 = group[2 * i + 1]
            val game = Game(player1, player2)
            // A blank opponent loses at once, which also adds a win and a point to the real
            // player.
            when {
                !player1.isValid() -> game.setStatus(GameStatus.WINNER2)
                !player2.isValid() -> game.setStatus(GameStatus.WINNER1)
            }
            games.add(game)
        }
        return games
    }
}
