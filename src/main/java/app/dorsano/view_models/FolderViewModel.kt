/*
 * Shows the images of one folder and keeps the Room table in step with a device scan. `start`
 * stores `path` before calling the base `start`, because `refreshFolder` and the add/delete
 * filters all read it. `refreshFolder` subscribes to the DAO's visible items for that path,
 * replaces `imageItems` and re-sorts. `scanDevice` compares the scan with `imageItems`; when they
 * differ, `refreshRoom` queues inserts and deletes for this folder and then subscribes again.
 */
package app.dorsano.view_models

import android.util.Log
import app.dorsano.models.ImageItem
import app.dorsano.repositories.ImageRepository
import app.dorsano.room.Converter

class FolderViewModel : DateRateViewModel() {
    var isAllFolderItem = false
    var allFolderName = ""
    var path = ""

    fun start(imageRepository: ImageRepository, path: String) {
        this.path = path
        super.start(imageRepository)

        refreshFolder()
        // Sorts whatever `imageItems` already holds; the Room result is sorted again in the
        // `refreshFolder` callback.
        useSort()
    }

    private fun refreshFolder() {
        backgroundObserver(imageRepository!!.imageDao.getFolderVisibleItems(path), { list ->
            imageItems = Converter().roomToImage(list) as ArrayList<ImageItem>
            useSort()
        }, { Log.d("sdf", "sdf") }, schedulersProvider)
    }


    // Private

    private fun getFolderPath(): String {
        return path
    }

    fun scanDevice() {
        backgroundObserver(imageRepository!!.scanDevice(), { items ->
            when {
                // `when` takes the first matching branch, so the `isEmpty` case is reached only
                // when the scan equals `imageItems` and both are empty; it then just re-sorts.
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
        val addItems = ArrayList<ImageItem>()
        val oldItemsMap: Map<String, ImageItem> = oldItems.map { it.id to it }.toMap()
        val newItemsMap: Map<String, ImageItem> = newItems.map { it.id to it }.toMap()
        newItems.forEach {
            // The folder check is a substring test, so an item counts when its path contains the
            // folder path anywhere, including deeper subfolders.
            if (!oldItemsMap.containsKey(it.id) && it.path.contains(getFolderPath())) {
                addItems.add(it)
            }
        }
        if (addItems.size > 0) {
            val imageEntity = Converter().imageToRoom(addItems)
            completeOnBackground(imageRepository!!.imageDao.insertAll(imageEntity), schedulersProvider)
        }

        val delItems = ArrayList<ImageItem>()
        oldItems.forEach {
            // When `isAllFolderItem` is set, any held item missing from the scan is deleted,
            // whatever its path.
            if (!newItemsMap.containsKey(it.id) && (it.path.contains(getFolderPath()) || isAllFolderItem)) {
                delItems.add(it)
            }
        }
        if (delItems.size > 0) {
            val imageEntity = Converter().imageToRoom(delItems)
            completeOnBackground(imageRepository!!.imageDao.deleteAll(imageEntity), schedulersProvider)
        }
        // Reloads from the DAO after the insert and delete calls have been queued.
        refreshFolder()
    }

    fun getFolder(): String {
        return when {
            isAllFolderItem -> allFolderName
            // A single folder's items share one folder name, so the first item supplies it; an
            // empty list gives an empty string.
            imageItems.isNotEmpty() -> imageItems[0].folderName
            else -> ""
        }
    }

    override fun deleteImages(imageList: List<ImageItem>) {
        super.deleteImages(imageList)
        // Updates the local list and sort straight away rather than waiting for a Room emission.
        imageItems.removeAll(imageList)
        useSort()
    }
}
