/*
 * Turns a flat list of images into the grouped list the gallery shows, and deletes images from the
 * local database and the repository. Callers fill imageItems and set sort, then call useSort. It
 * sends the work to one of six builders, and each sorts a copy, puts header items between image
 * items and publishes the result through galleryItems. The rating and emoji builders share one
 * rule: an item at DEFAULT_RATING with no matches counts as not rated and goes into a group at the
 * end. start must run before deleteImages, because it sets the repository and the schedulers.
 */
package app.dorsano.view_models

import android.os.Parcelable

import androidx.lifecycle.MutableLiveData

import app.dorsano.models.DateHeaderItem
import app.dorsano.models.EmojiHeaderItem
import app.dorsano.models.GalleryItem
import app.dorsano.models.ImageItem
import app.dorsano.models.NOT_RATED
import app.dorsano.models.RateHeaderItem
import app.dorsano.repositories.ImageRepository
import app.dorsano.room.Converter
import app.dorsano.room.maxRating
import app.dorsano.room.minRating
import app.dorsano.schedulers.DefaultSchedulersProvider
import app.dorsano.schedulers.SchedulersProvider
import app.dorsano.utils.CategoryUtil
import app.dorsano.voting.elo.DEFAULT_RATING

import io.reactivex.Completable

import java.util.Calendar

open class DateRateViewModel : LoadableViewModel() {

    /**
     * Assigned only in start; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var schedulersProvider : SchedulersProvider
    var imageRepository: ImageRepository? = null
    var menuState = MutableLiveData(NO_MENU_STATE)

    var sort = SORT_BY_DATE_NEW_FIRST

    var imageItems = ArrayList<ImageItem>()
    /**
     * Output of useSort: header items and image items mixed in display order.
     */
    var galleryItems = MutableLiveData<ArrayList<GalleryItem>>()

    var dateRateRecyclerState: Parcelable? = null


    open fun start(imageRepository: ImageRepository) {
        this.imageRepository = imageRepository
        this.schedulersProvider = DefaultSchedulersProvider()
    }

    /**
     * For each image the Room row is deleted first and, through andThen, the repository copy only
     * after that succeeds. Each image has its own chain.
     */
    open fun deleteImages(imageList: List<ImageItem>) {
        for (imageItem: ImageItem in imageList) {
            val image = Converter().imageToRoom(imageItem)

            val deleteDatabaseImage: Completable = imageRepository!!.imageDao.delete(image)
            val deleteCloudImage: Completable = imageRepository!!.deleteImage(imageItem)
            val deleteCompletable: Completable = deleteDatabaseImage.andThen(deleteCloudImage)

            completeOnBackground(deleteCompletable, schedulersProvider)
        }
    }

    /**
     * Rebuilds galleryItems from imageItems for the current sort; a sort value that matches no
     * branch leaves galleryItems unchanged. It assigns value directly, so it must be called on the
     * main thread.
     */
    open fun useSort() {
        val imageItems = this.imageItems
        when (sort) {
            SORT_BY_DATE_NEW_FIRST -> galleryItems.value = addNewDateItems(imageItems)
            SORT_BY_DATE_OLD_FIRST -> galleryItems.value = addOldDateItems(imageItems)
            SORT_BY_RATE_MAX -> galleryItems.value = addRateMaxItems(imageItems)
            SORT_BY_RATE_MIN -> galleryItems.value = addRateMinItems(imageItems)
            SORT_BY_EMOJI_MAX -> galleryItems.value = addEmojiMaxItems(imageItems)
            SORT_BY_EMOJI_MIN -> galleryItems.value = addEmojiMinItems(imageItems)
        }
    }


    // Сортировка по дате
    private fun addNewDateItems(imageList: List<ImageItem>): ArrayList<GalleryItem> {
        // Newest first. The loop opens a new DateHeaderItem at every change of calendar day. For
        // example, items at 10:00 and 08:00 on one day plus one from the day before give header,
        // item, item, header, item.
        val sortedList: List<ImageItem> = imageList.sortedByDescending { it.creationDate }

        val resultItems: ArrayList<GalleryItem> = ArrayList<GalleryItem>()

        // Starting at time 0 makes the first item open a header unless it falls on the same local
        // day as time 0.
        var lastHeader = DateHeaderItem(0L)

        if (sortedList.isNotEmpty()) {
            for (item: ImageItem in sortedList) {
                if (isSameDay(lastHeader.date, item.creationDate).not()) {
                    lastHeader = DateHeaderItem(item.creationDate)
                    resultItems.add(lastHeader)
                }
                resultItems.add(item)
            }
        }

        return resultItems
    }

    // Сортировка по дате
    private fun addOldDateItems(imageList: List<ImageItem>): ArrayList<GalleryItem> {
        // Same grouping as addNewDateItems but oldest first, so the headers run forward in time.
        val sortedList: List<ImageItem> = imageList.sortedBy { it.creationDate }

        val resultItems: ArrayList<GalleryItem> = ArrayList<GalleryItem>()

        var lastHeader = DateHeaderItem(0L)

        if (sortedList.isNotEmpty()) {
            for (item: ImageItem in sortedList) {
                if (isSameDay(lastHeader.date, item.creationDate).not()) {
                    lastHeader = DateHeaderItem(item.creationDate)
                    resultItems.add(lastHeader)
                }
                resultItems.add(item)
            }
        }

        return resultItems
    }

    // Сортировка по рейтингу
    private fun addRateMaxItems(imageList: List<ImageItem>): ArrayList<GalleryItem> {
        // Highest rating first. Rated items get a RateHeaderItem at each change of rating, and
        // not-rated items go last. For example, rated items at 1600, 1600 and 1400 plus one
        // not-rated item give header 1600, item, item, header 1400, item, not-rated header, item.
        val sortedList =
            imageList.sortedWith(compareByDescending<ImageItem> { it.rating })

        val resultItems: ArrayList<GalleryItem> = ArrayList<GalleryItem>()
        val notRatedList: MutableList<ImageItem> = ArrayList<ImageItem>()

        // Header of the group at the end, added only if at least one item is not rated.
        val lastCategory = RateHeaderItem(DEFAULT_RATING)
        lastCategory.isNotRated = true

        if (sortedList.isNotEmpty()) {

            // Starting at rate 0 makes a header open for the first rated item unless its rating is
            // 0.
            var lastHeader = RateHeaderItem(0)

            for (item: ImageItem in sortedList) {

                // Matching items are marked NOT_RATED in place, so the ImageItem objects held in
                // imageItems change too.
                if (item.rating == DEFAULT_RATING && item.matchesCount == 0) {
                    notRatedList.add(item)
                    item.emojiUnicode = NOT_RATED
                } else {
                    if (lastHeader.rate != item.rating) {
                        lastHeader = RateHeaderItem(item.rating)
                        resultItems.add(lastHeader)
                    }
                    resultItems.add(item)
                }
            }
        }

        if (notRatedList.isNotEmpty()) {
            resultItems.add(lastCategory)
            resultItems.addAll(notRatedList)
        }

        return resultItems
    }

    // Сортировка по рейтингу по возрастанию
    private fun addRateMinItems(imageList: List<ImageItem>): ArrayList<GalleryItem> {
        // Same grouping as addRateMaxItems but lowest rating first; not-rated items still come
        // last.
        val sortedList =
            imageList.sortedWith(compareBy<ImageItem> { it.rating })

        val resultItems: ArrayList<GalleryItem> = ArrayList<GalleryItem>()
        val notRatedList: MutableList<ImageItem> = ArrayList<ImageItem>()

        val lastCategory = RateHeaderItem(DEFAULT_RATING)
        lastCategory.isNotRated = true

        if (sortedList.isNotEmpty()) {

            var lastHeader = RateHeaderItem(0)

            for (item: ImageItem in sortedList) {

                if (item.rating == DEFAULT_RATING && item.matchesCount == 0) {
                    notRatedList.add(item)
                    item.emojiUnicode = NOT_RATED
                } else {
                    if (lastHeader.rate != item.rating) {
                        lastHeader = RateHeaderItem(item.rating)
                        resultItems.add(lastHeader)
                    }
                    resultItems.add(item)
                }
            }
        }

        if (notRatedList.isNotEmpty()) {
            resultItems.add(lastCategory)
            resultItems.addAll(notRatedList)
        }

        return resultItems
    }

    // Сортировка по категории картинки c эмоджи
    private fun addEmojiMaxItems(imageList: List<ImageItem>): ArrayList<GalleryItem> {
        // Highest rating first, grouped by the integer part of the value ratingToCategory gives
        // each rating; not-rated items again form a group at the end.
        val sortedList =
            imageList.sortedByDescending{ it.rating }

        val resultItems: ArrayList<GalleryItem> = ArrayList<GalleryItem>()
        val notRatedList: MutableList<ImageItem> = ArrayList<ImageItem>()

        val category = CategoryUtil(minRating.toFloat(), maxRating.toFloat())

        val lastCategory = EmojiHeaderItem()
        lastCategory.isNotRated = true

        if (sortedList.isNotEmpty()) {

            var lastHeader = EmojiHeaderItem()
            // Seeded with the category of the last item, which may be a not-rated one. If the
            // first rated item shares its integer part, the else branch below adds this seed as
            // the first header because resultItems is still empty; otherwise a new header is
            // added. Either way the first group gets a header.
            lastHeader.floatCategory = category.ratingToCategory(sortedList[sortedList.lastIndex].rating.toFloat())

            for (item: ImageItem in sortedList) {

                if (item.rating == DEFAULT_RATING && item.matchesCount == 0) {
                    notRatedList.add(item)
                    item.emojiUnicode = NOT_RATED
                } else {

                    val headerCategory = category.ratingToCategory(item.rating.toFloat())

                    val newHeader = EmojiHeaderItem()
                    newHeader.floatCategory = headerCategory
                    // Every rated item takes the emoji for its own category, read from a header
                    // object that is then discarded, even when no new header is added.
                    item.emojiUnicode = newHeader.emojiCategory

                    // Only integer parts are compared, so 4.7 and 4.2 share a header while 3.9
                    // opens a new one; each header keeps the float of its group's first item.
                    if (lastHeader.floatCategory.toInt()  != headerCategory.toInt()) {

                        lastHeader = EmojiHeaderItem()
                        lastHeader.floatCategory = headerCategory
                        resultItems.add(lastHeader)
                    } else {
                        if (resultItems.isEmpty()) {
                            resultItems.add(lastHeader)
                        }
                    }
                    resultItems.add(item)
                }
            }
        }

        if (notRatedList.isNotEmpty()) {
            resultItems.add(lastCategory)
            resultItems.addAll(notRatedList)
        }

        return resultItems
    }


    // Сортировка по категории картинки c эмоджи по возрастанию
    private fun addEmojiMinItems(imageList: List<ImageItem>): ArrayList<GalleryItem> {
        // Same as addEmojiMaxItems but lowest rating first, so here the seed comes from the
        // highest rating.
        val sortedList =
            imageList.sortedBy{ it.rating }

        val resultItems: ArrayList<GalleryItem> = ArrayList<GalleryItem>()
        val notRatedList: MutableList<ImageItem> = ArrayList<ImageItem>()

        val category = CategoryUtil(minRating.toFloat(), maxRating.toFloat())

        val lastCategory = EmojiHeaderItem()
        lastCategory.isNotRated = true

        if (sortedList.isNotEmpty()) {

            var lastHeader = EmojiHeaderItem()
            lastHeader.floatCategory = category.ratingToCategory(sortedList[sortedList.lastIndex].rating.toFloat())

            for (item: ImageItem in sortedList) {

                if (item.rating == DEFAULT_RATING && item.matchesCount == 0) {
                    notRatedList.add(item)
                    item.emojiUnicode = NOT_RATED
                } else {

                    val headerCategory = category.ratingToCategory(item.rating.toFloat())

                    val newHeader = EmojiHeaderItem()
                    newHeader.floatCategory = headerCategory
                    item.emojiUnicode = newHeader.emojiCategory

                    if (lastHeader.floatCategory.toInt() != headerCategory.toInt()) {

                        lastHeader = EmojiHeaderItem()
                        lastHeader.floatCategory = headerCategory
                        resultItems.add(lastHeader)
                    } else {
                        if (resultItems.isEmpty()) {
                            resultItems.add(lastHeader)
                        }
                    }
                    resultItems.add(item)
                }
            }
        }

        if (notRatedList.isNotEmpty()) {
            resultItems.add(lastCategory)
            resultItems.addAll(notRatedList)
        }

        return resultItems
    }


    // проверка дат
    private fun isSameDay(firstLong: Long, secondLong: Long): Boolean {
        // Compares year and day of year in the default time zone, so two times on the same local
        // calendar day match even when they are hours apart.
        val firstDate = Calendar.getInstance()
        firstDate.timeInMillis = firstLong
        val secondDate = Calendar.getInstance()
        secondDate.timeInMillis = secondLong

        return firstDate.get(Calendar.YEAR) == secondDate.get(Calendar.YEAR) &&
                firstDate.get(Calendar.DAY_OF_YEAR) == secondDate.get(Calendar.DAY_OF_YEAR)
    }
}
