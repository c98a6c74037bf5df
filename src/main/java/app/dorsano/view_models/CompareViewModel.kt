/*
 * Runs an image comparison tournament, Swiss or Olympic by CompareMode, offering one READY game at
 * a time through currentGame and saving rating changes through ImageDao. start must be called
 * first: it builds the tournament, takes the first tour's games and walks them with iterator. Each
 * onCompared call records the result, then moves on to the next game or the next tour, or posts
 * null when neither remains. currentProgress counts calls to nextGame, starting from
 * NOT_INITIALIZED.
 */
package app.dorsano.view_models

import androidx.lifecycle.MutableLiveData

import app.dorsano.models.CompareMode
import app.dorsano.models.ImageItem
import app.dorsano.room.Converter
import app.dorsano.room.ImageDao
import app.dorsano.schedulers.DefaultSchedulersProvider
import app.dorsano.voting.tournament.Game
import app.dorsano.voting.tournament.GameStatus
import app.dorsano.voting.tournament.OlympicTournamentSystem
import app.dorsano.voting.tournament.Player
import app.dorsano.voting.tournament.SwissTournamentSystem
import app.dorsano.voting.tournament.Tour
import app.dorsano.voting.tournament.TournamentSystem

const val NOT_INITIALIZED = 0

class CompareViewModel : LoadableViewModel() {

    private val schedulersProvider = DefaultSchedulersProvider()

    private lateinit var tournament: TournamentSystem
    private lateinit var imageDao: ImageDao

    /**
     * Cursor over the current tour's games; nextGame and hasNextGame move it, and nextTout
     * replaces it.
     */
    lateinit var iterator: ListIterator<Game>

    private lateinit var tourGames: MutableLiveData<List<Game>>

    lateinit var compareMode: CompareMode

    val currentProgress = MutableLiveData(NOT_INITIALIZED)
    val currentGame = MutableLiveData<Game>()

    var isComparisonFinished = false
    var isFinishShowed = false

    fun start(imageItems: Array<ImageItem>, imageDao: ImageDao, mode: CompareMode) {
        // Runs only once: nextGame raises currentProgress to 1, so later calls do nothing.
        if (currentProgress.value == NOT_INITIALIZED) {
            this.imageDao = imageDao
            compareMode = mode
            tournament = if (mode == CompareMode.SWISS_MODE)
                SwissTournamentSystem(imageItems.size)
            else OlympicTournamentSystem(imageItems.size)
            val tour = tournament.startTournament(imageItems.asList())
            tourGames = MutableLiveData(tour.mGames)
            iterator = tourGames.value!!.listIterator()
            nextGame()
        }
    }

    fun maxGames() = tournament.maxGames()

    private fun nextGame() {
        currentProgress.value?.let { currentProgress.value = it + 1 }
        // Placeholder game of two empty players, posted when no READY game is left in the
        // iterator.
        val notPlayer = Player(ImageItem("", 0, "", false, 0, 0, 0, 0))
        var currentGame = Game(notPlayer, notPlayer)
        // Skip games already played, saving their winners, up to the next ready one
        while (iterator.hasNext()) {
            val game = iterator.next()
            if (game.getGameStatus() == GameStatus.READY) {
                currentGame = game
                break
            } else when (game.getGameStatus()) {
                // Games already decided still get their winner's ImageItem written to Room.
                GameStatus.WINNER1 -> updateImageItemInRoom(game.player1.imageItem)
                GameStatus.WINNER2 -> updateImageItemInRoom(game.player2.imageItem)
                else -> {
                    // do nothing
                }
            }
        }
        // postValue delivers on the main thread later, so observers do not see the game at once.
        this.currentGame.postValue(currentGame)
    }

    fun onCompared(game: Game) {
        updateImagesRating(game)
        if (hasNextGame()) nextGame()
        else if (hasNextTour()) nextTout()
        else {
            finishComparison()
        }
    }

    private fun finishComparison() {
        // A null currentGame is how observers learn that the comparison is over.
        currentGame.postValue(null)
    }

    // Peeks at the next game and steps back if it is still to be played
    private fun hasNextGame(): Boolean {
        // If the peeked game is not READY, the iterator stays past it and the answer is only
        // whether any game remains. For example, with [decided, READY] this returns true, and
        // nextGame then reaches the READY one.
        var hasNext = false
        if (iterator.hasNext()) {
            if (iterator.next().getGameStatus() == GameStatus.READY) {
                iterator.previous()
                hasNext = true
            } else hasNext = iterator.hasNext()
        }
        return hasNext
    }

    private fun hasNextTour(): Boolean {
        return tournament.hasNextTour()
    }

    private fun nextTout() {
        val tour = Tour()
        // The cast requires tourGames to hold an ArrayList.
        tour.mGames = tourGames.value as ArrayList<Game>
        // The finished tour, with statuses set by updateGameStatus, is what the next tour is built
        // from.
        val nextTour = tournament.nextTour(tour)
        iterator = nextTour.mGames.listIterator()
        tourGames.value = nextTour.mGames
        nextGame()
    }

    /**
     * The !! throws when getWinner returns null.
     */
    fun getChampionRating() = tournament.getWinner()!!.scope

    fun getPlayers(): ArrayList<Player> = tournament.getPlayers()

    private fun updateImagesRating(game: Game) {
        // The status is copied into the matching tour game first, so tourGames reflects the result
        // when the next tour is built.
        updateGameStatus(game)
        when (game.getGameStatus()) {
            GameStatus.WINNER1 -> {
                game.player1.imageItem.winCount++
                game.player2.imageItem.looseCount++
            }
            GameStatus.WINNER2 -> {
                game.player1.imageItem.looseCount++
                game.player2.imageItem.winCount++
            }
            GameStatus.TIE -> {
                game.player1.imageItem.tieCount++
                game.player2.imageItem.tieCount++
            }
            else -> {
                //do nothing
            }
        }
        // Both items are saved on every call, even when no counter changed.
        updateImageItemInRoom(game.player1.imageItem)
        updateImageItemInRoom(game.player2.imageItem)
    }

    private fun updateImageItemInRoom(imageItem: ImageItem) {
        // Converts to the Room entity and hands the update to completeOnBackground with this
        // model's schedulers.
        completeOnBackground(imageDao.update(Converter().imageToRoom(imageItem)), schedulersProvider)
    }

    private fun updateGameStatus(game: Game) {
        // Matches by the ordered pair of image ids, so a game with its players swapped would not
        // match; every matching game gets the status.
        for (tmpGame in tourGames.value!!)
            if (tmpGame.player1.imageItem.id == game.player1.imageItem.id &&
                tmpGame.player2.imageItem.id == game.player2.imageItem.id
            ) {
                tmpGame.setStatus(game.getGameStatus())
            }
    }

}
