/*
 * Keeps the image list in step with the Room image table and groups it into folders. start
 * attaches observeRoom, whose getAll handler refills imageItems from the stored rows and then
 * calls useSort, which rebuilds folderItems only in SORT_BY_FOLDER mode. scanDevice compares a
 * device scan with imageItems and writes the difference through refreshRoom; imageItems itself
 * changes only through the table observer. Folder building also spreads a folder's hidden flag to
 * all of its images and saves them.
 */
package app.dorsano.fragments

import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import app.dorsano.models.FolderItem
import app.dorsano.models.ImageItem
import app.dorsano.repositories.ImageRepository
import app.dorsano.room.Converter
import app.dorsano.room.maxRating
import app.dorsano.room.minRating
import app.dorsano.view_models.DateRateViewModel
import app.dorsano.view_models.HIDE_MENU_STATE
import app.dorsano.view_models.SORT_BY_FOLDER

class MainViewModel : DateRateViewModel() {

    /**
     * Written only by useSort in folder sort mode; in other sort modes it keeps its last value.
     */
    var folderItems: MutableLiveData<List<FolderItem>> = MutableLiveData()

    var folderRecyclerState: Parcelable? = null
    var allFolderName = ""

    override fun start(imageRepository: ImageRepository) {
        super.start(imageRepository)
        observeRoom()
    }

    /**
     * The != compares the lists element by element and in order, so the same images in a new order
     * still count as a change. Equal lists cause no write, and an equal pair that is empty still
     * runs useSort so that an empty folder list is published.
     */
    fun scanDevice() {
        backgroundObserver(
                imageRepository!!.scanDevice(),
                { newImageList ->

                    if (newImageList != imageItems)
                        refreshRoom(newImageList, imageItems)
                    else{
                        if (newImageList.isNullOrEmpty()){
                            useSort()
                        }
                    }

                    isLoading.value = false
                },
                { error ->
                    errorMessage.value = error.message
                    isLoading.value = false
                },
                schedulersProvider)



    }

    /**
     * Diffs by id only: ids found only in newItems are inserted, ids found only in oldItems are
     * deleted, and shared ids are left untouched even if other fields differ. Example: old ids
     * {1,2} and new ids {2,3} insert 3 and delete 1. Both writes start independently and still run
     * when their list is empty.
     */
    private fun refreshRoom(newItems: List<ImageItem>, oldItems: ArrayList<ImageItem>) {
        val newMap = newItems.associateBy { it.id }
        val oldMap = oldItems.associateBy { it.id }

//get new items for insert to room
        val itemsForInsert = mutableListOf<ImageItem>()
        for (item in newItems)
            if (!oldMap.containsKey(item.id))
                itemsForInsert.add(item)


        completeOnBackground(
                imageRepository!!.imageDao.insertAll(
                        Converter().imageToRoom(itemsForInsert)),schedulersProvider
        )


        //get items for delete from room
        val itemsForDelete = mutableListOf<ImageItem>()
        for (item in oldItems)
            if (!newMap.containsKey(item.id))
                itemsForDelete.add(item)


        completeOnBackground(
                imageRepository!!.imageDao.deleteAll(
                        Converter().imageToRoom(itemsForDelete)),schedulersProvider
        )

    }

    /**
     * The min rating is requested only after a max-rating row arrives; isLoading is cleared when
     * the min row arrives or when either request fails.
     */
    private fun observeRoom() {
        backgroundObserver(
                imageRepository!!.imageDao.getAll(),
                { entities ->

                    imageItems.clear()
                    imageItems.addAll(Converter().roomToImage(entities))

                    useSort()
                },
                { error ->
                    errorMessage.value = error.message
                    isLoading.value = false
                },
                schedulersProvider)

        backgroundObserver(
                imageRepository!!.imageDao.getMaxRatingImage(),
                {
                    // maxRating and minRating are top-level values imported from the room package,
                    // so they are shared beyond this class.
                    maxRating = Converter().roomToImage(it).rating

                    backgroundObserver(
                            imageRepository!!.imageDao.getMinRatingImage(),
                            {
                                minRating = Converter().roomToImage(it).rating
                                isLoading.value = false
                            },
                            { isLoading.value = false },
                            schedulersProvider)
                },
                { isLoading.value = false },
                schedulersProvider)


    }

    /**
     * Stores in-memory hide flags by writing every item of imageItems back in one updateAll.
     */
    fun applyHideChanges()
    {
        completeOnBackground(
                imageRepository!!.imageDao.updateAll(Converter().imageToRoom(imageItems)),schedulersProvider
         )
    }



    override fun useSort() {
        // Folders are built only for SORT_BY_FOLDER.
        if (sort == SORT_BY_FOLDER)
            folderItems.value = generateFoldersByItems(imageItems)


    }


    private fun generateFoldersByItems(imageList: List<ImageItem>): List<FolderItem> {
        if (imageList.isEmpty())
            return emptyList()

        // Runs before grouping because it sets isHide on the same items the folders are built
        // from.
        checkIsNewItemsHidden(imageList)



        val copyList = ArrayList(imageList)
        val imageFolders = copyList.groupByTo(HashMap<String, MutableList<ImageItem>>()) { item -> item.folderPath }

        val folders = mutableListOf<FolderItem>()


        if (!copyList.isNullOrEmpty()) {

            for (entry in imageFolders.entries) {

                val folder = FolderItem(ArrayList(entry.value))
                // HIDE_MENU_STATE keeps hidden folders as well.
                if (menuState.value == HIDE_MENU_STATE || !folder.isHide) folders += folder
            }

            if (folders.isNotEmpty()) {
                val allImages = ArrayList<ImageItem>()

                for (i in folders)
                    allImages.addAll(i.imageItems)

                val allFolder = FolderItem(allImages)
                allFolder.folderName = allFolderName
                allFolder.isAll = true
                folders.add(0, allFolder)
            }

            if (folders.count() > 1)
                // The combined folder starts at index 0 and has the newest date of all kept
                // folders. sortByDescending is stable, so that folder stays first. Example: folder
                // A with newest 5 and folder B with newest 9 give All(9), B(9), A(5).
                folders.sortByDescending { item -> item.imageItems.maxByOrNull { it.creationDate }?.creationDate }

        }
        return folders
    }



    /**
     * First collects every folderPath that holds a hidden image, then marks each visible image in
     * those folders hidden and updates its row. Example: folder /a with x hidden and y visible
     * sets y.isHide to true. Items are changed in place, so the caller's list sees the new flags.
     */
    private fun checkIsNewItemsHidden(imageList: List<ImageItem>) {

        val hiddenFolders = HashSet<String>()

        for (item in imageList) {

            if (item.isHide)
                hiddenFolders.add(item.folderPath)
        }


        for (item in imageList) {
            if (!item.isHide && hiddenFolders.contains(item.folderPath)) {
                item.isHide = true

                completeOnBackground(
                        imageRepository!!.imageDao.update(Converter().imageToRoom(item)),schedulersProvider
                )

            }
        }
    }





}
