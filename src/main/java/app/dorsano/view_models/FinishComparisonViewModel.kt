/*
 * Adds to the gallery view model a list of tournament players. The list is kept in step with
 * deleted images, and player scores are turned into star values relative to winnerRating.
 */
package app.dorsano.view_models

import androidx.lifecycle.MutableLiveData

import app.dorsano.models.ImageItem
import app.dorsano.repositories.deletedImageId
import app.dorsano.repositories.ImageRepository
import app.dorsano.utils.ScoreConverter
import app.dorsano.voting.tournament.Player

const val SELECTED_STATE = 4

const val REPLAY_STATE = 5

class FinishComparisonViewModel : DateRateViewModel() {

    var winnerRating: Double = 0.0

    var playersList = MutableLiveData<ArrayList<Player>>(arrayListOf())


    /**
     * Removes the player whose image matches deletedImageId and clears that id only when a player
     * matches. The list is edited in place without setting a new value, so observers are not
     * notified.
     */
    override fun start(imageRepository: ImageRepository) {
        super.start(imageRepository)

        if (deletedImageId != "") {
            var forDelete: Player? = null
            playersList.value?.forEach {instance ->
                if (instance.imageItem.id == deletedImageId) {
                    deletedImageId = ""
                    forDelete = instance
                }
            }
            if (forDelete != null)
            playersList.value?.remove(forDelete!!)
        }
    }

    override fun deleteImages(imageList: List<ImageItem>) {
        super.deleteImages(imageList)

        // Filters a copy and posts it, so observers receive a new list; throws if playersList
        // holds null.
        val copyList: ArrayList<Player> = ArrayList(playersList.value!!.toList())

        imageList.forEach {image ->
            val iterator = copyList.iterator()
            while (iterator.hasNext()) {
                val player: Player = iterator.next()
                if (player.imageItem.id == image.id)
                    iterator.remove()
            }
        }

        playersList.postValue(copyList)
    }


    fun ratingList(): Set<Int> {

        // LinkedHashSet drops repeated star values and keeps the order they first appear in: 5, 3,
        // 5 gives 5, 3.
        val starList = LinkedHashSet<Int>()

        val scoreConverter = ScoreConverter(winnerRating.toFloat())
        playersList.value!!.forEach {
            starList.add(scoreConverter.scoreToStars(it.scope.toFloat()).toInt())
        }
        return starList
    }

}
