/*
 * Defines the sort and menu state codes and the whole-gallery view model. `start` subscribes to
 * every Room image and to the highest- and lowest-rated images. `scanDevice` diffs a device scan
 * against the held list and queues Room inserts and deletes, which come back through the `getAll`
 * subscription. With `SORT_BY_FOLDER`, `useSort` groups the images into folders for `folderItems`.
 * During grouping, a hidden flag spreads to the whole folder, hidden folders are kept only in
 * `HIDE_MENU_STATE`, and an "all" folder is added in front.
 */
package app.dorsano.view_models

import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import app.dorsano.models.FolderItem
import app.dorsano.models.ImageItem
import app.dorsano.repositories.ImageRepository
import app.dorsano.room.Converter
import app.dorsano.room.maxRating
import app.dorsano.room.minRating

// Sort States
const val SORT_BY_FOLDER = 0
const val SORT_BY_DATE_NEW_FIRST = 1
const val SORT_BY_DATE_OLD_FIRST = 2
const val SORT_BY_RATE_MAX = 3
const val SORT_BY_RATE_MIN = 4
const val SORT_BY_EMOJI_MAX = 5
const val SORT_BY_EMOJI_MIN = 6


// Menu States
const val NO_MENU_STATE = 0
const val DEL_MENU_STATE = 1
const val CHALLENGE_MENU_STATE = 2
const val BEGIN_MENU_STATE = 3
const val HIDE_MENU_STATE = 4

class GalleryViewModel : DateRateViewModel() {

    var folderRecyclerState: Parcelable? = null
    var folderItems = MutableLiveData<List<FolderItem>>()
    /**
     * Display name given to the combined folder that `generateFoldersByItems` prepends.
     */
    var allFolderName: String = ""


    /** Init start. */
    override fun start(imageRepository: ImageRepository) {
        super.start(imageRepository)
        observeRoom()
    }

    /** New Device Scan. */
    fun scanDevice() {
        backgroundObserver(imageRepository!!.scanDevice(), { items ->
            when {
                items != imageItems -> refreshRoom(items, imageItems)
                items.isEmpty() -> useSort()
            }
            isLoading.value = false
        }, { e ->
            errorMessage.value = e.message
            isLoading.value = false
        }, schedulersProvider)
    }

    private fun refreshRoom(newItems: List<ImageItem>, oldItems: ArrayList<ImageItem>) {
        val addItems = arrayListOf<ImageItem>()
        val oldItemsMap = oldItems.map { it.id to it }.toMap()
        val newItemsMap = newItems.map { it.id to it }.toMap()
        newItems.forEach {
            if (!oldItemsMap.containsKey(it.id)) addItems.add(it)
        }
        // Unlike the single-folder version, items are not filtered by path, and insert and delete
        // are called even when their lists are empty.
        completeOnBackground(imageRepository!!.imageDao.insertAll(Converter().imageToRoom(addItems)), schedulersProvider)

        val delItems = arrayListOf<ImageItem>()
        oldItems.forEach {
            if (!newItemsMap.containsKey(it.id)) delItems.add(it)
        }
        completeOnBackground(imageRepository!!.imageDao.deleteAll(Converter().imageToRoom(delItems)), schedulersProvider)
    }

    /** Observe changes in Room. */
    private fun observeRoom() {
        // Clears and refills the same list in place, so anything holding the `imageItems`
        // reference sees the new contents.
        backgroundObserver(imageRepository!!.imageDao.getAll(), { list ->
            imageItems.clear()
            imageItems.addAll(Converter().roomToImage(list))
            useSort()
        }, { e ->
            errorMessage.value = e.message
            isLoading.value = false
        }, schedulersProvider)

        // The minimum query starts only after the maximum arrives; `isLoading` clears once the
        // minimum arrives or either query fails.
        backgroundObserver(imageRepository!!.imageDao.getMaxRatingImage(), { maxImage ->
            maxRating = Converter().roomToImage(maxImage).rating
            backgroundObserver(imageRepository!!.imageDao.getMinRatingImage(), { minImage ->
                minRating = Converter().roomToImage(minImage).rating
                isLoading.value = false
            }, { isLoading.value = false }, schedulersProvider)
        }, { isLoading.value = false }, schedulersProvider)
    }

    /** Apply hide changes of folders. */
    fun applyHideChanges() {
        // Writes every held item back to Room, persisting `isHide` flags changed on the items in
        // memory.
        completeOnBackground(imageRepository!!.imageDao.updateAll(Converter().imageToRoom(imageItems)), schedulersProvider)
    }

    override fun useSort() {
        // Only the folder sort is handled here; other sort codes leave `folderItems` unchanged.
        when (sort) {
            SORT_BY_FOLDER -> {
                folderItems.value = generateFoldersByItems(imageItems)
            }
        }
    }


    // Private

    /** Sets all media in folders. */
    private fun generateFoldersByItems(imageList: List<ImageItem>): List<FolderItem> {
        if (imageList.isEmpty()) return emptyList()
        val newFolders = ArrayList<FolderItem>()

        // Must run before grouping, since it mutates `isHide` on items that `FolderItem` is then
        // built from.
        checkIsNewItemsHidden(imageList)

        val allItems = ArrayList<ImageItem>().apply { addAll(imageList) }
        val groupedItemsMap = hashMapOf<String, ArrayList<ImageItem>>()

        allItems.forEach { item ->
            if (groupedItemsMap.containsKey(item.folderPath)) {
                groupedItemsMap[item.folderPath]?.add(item)
            } else {
                groupedItemsMap[item.folderPath] = ArrayList<ImageItem>().apply { add(item) }
            }
        }

        if (allItems.isEmpty()) return newFolders

        groupedItemsMap.forEach { (_, items) ->
            val folder = FolderItem(items)
            // In the hide menu every folder is listed so its hidden state can be toggled;
            // otherwise hidden folders are dropped.
            if (menuState.value == HIDE_MENU_STATE) {
                newFolders.add(folder)
            } else if (!folder.isHide) {
                newFolders.add(folder)
            }
        }

        if (newFolders.isNotEmpty()) {
            val allFolderItems = arrayListOf<ImageItem>()
            newFolders.forEach { allFolderItems.addAll(it.imageItems) }
            // The "all" folder holds only the items of folders that survived the hide filter.
            newFolders.add(0, FolderItem(allFolderItems).apply {
                folderName = allFolderName
                isAll = true
            })
        }
        if (newFolders.size > 1) {
            // Orders folders by their newest `creationDate`. The "all" folder contains every
            // listed item, so its maximum is never lower than any other folder's. Because
            // `sortByDescending` is stable, a tie leaves it first.
            newFolders.sortByDescending {
                it.imageItems.maxBy { it.creationDate }?.creationDate
            }
        }

        return newFolders
    }

    /** Check new hide items. */
    private fun checkIsNewItemsHidden(imageList: List<ImageItem>) {
        // Pass one collects each folder path that has at least one hidden item. Pass two hides the
        // remaining items of those folders and updates each one in Room. For example, folder /x
        // with A hidden and B visible gives B `isHide = true` and one `update` call.
        val hideFolders = HashSet<String>()
        imageList.forEach { item ->
            if (item.isHide) hideFolders.add(item.folderPath)
        }
        imageList.forEach { item ->
            if (!item.isHide && hideFolders.contains(item.folderPath)) {
                item.isHide = true
                completeOnBackground(imageRepository!!.imageDao.update(Converter().imageToRoom(item)), schedulersProvider)
            }
        }
    }
}
