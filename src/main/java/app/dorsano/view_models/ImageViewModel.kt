/*
 * Sorts a supplied array of images in one of several orders, records where the selected image ends
 * up, and publishes the sorted list through LiveData for the view. It can also delete one image,
 * first from the Room table and then through the repository. start must run before deleteImages,
 * because start sets the repository and schedulers provider that deletion dereferences.
 */
package app.dorsano.view_models

import androidx.lifecycle.MutableLiveData

import app.dorsano.models.ImageItem
import app.dorsano.repositories.ImageRepository
import app.dorsano.room.Converter
import app.dorsano.schedulers.DefaultSchedulersProvider
import app.dorsano.schedulers.SchedulersProvider

class ImageViewModel : LoadableViewModel() {

    val imagesData = MutableLiveData<ArrayList<ImageItem>>()
    var selectedItemPosition = 0
    var imageRepository: ImageRepository? = null
    lateinit var schedulersProvider: SchedulersProvider

    fun start(images: Array<ImageItem>,
              selectedId: String,
              sort: Int,
              imageRepository: ImageRepository) {
        // Any sort code not matched below falls back to oldest first by creationDate.
        val sortedImages = when (sort) {
            SORT_BY_DATE_NEW_FIRST -> images.toList().sortedByDescending {
                it.creationDate
            }
            SORT_BY_RATE_MAX -> images.toList().sortedByDescending {
                it.rating
            }
            SORT_BY_RATE_MIN -> images.toList().sortedBy {
                it.rating
            }
            SORT_BY_EMOJI_MAX -> images.toList().sortedByDescending {
                it.rating
            }
            SORT_BY_EMOJI_MIN -> images.toList().sortedBy {
                it.rating
            }
            else -> images.toList().sortedBy {
                it.creationDate
            }
        }
        // If several items share the selected id, the last one wins. If none match,
        // selectedItemPosition keeps its previous value, which starts at 0.
        sortedImages.forEachIndexed { index, imageItem ->
            if (imageItem.id.equals(selectedId)) {
                selectedItemPosition = index
            }
        }
        // postValue lets start be called from any thread, and the sorted list is copied into a
        // fresh ArrayList.
        imagesData.postValue(arrayListOf<ImageItem>().apply { addAll(sortedImages) })
        this.imageRepository = imageRepository
        this.schedulersProvider = DefaultSchedulersProvider()
    }

    fun deleteImages(imageItem: ImageItem) {
        // andThen starts the repository delete only after the Room delete completes, so a Room
        // failure skips it and ends up in errorMessage.
        completeOnBackground(
            imageRepository!!.imageDao.delete(Converter().imageToRoom(imageItem)).andThen(imageRepository!!.deleteImage(imageItem)),
            schedulersProvider
        )
    }
}
