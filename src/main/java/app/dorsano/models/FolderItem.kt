/*
 * Groups image items into one folder. The folder takes its name from the first item and its cover
 * from the last.
 */
package app.dorsano.models

import android.net.Uri

/**
 *
 * Folder data based on ImageItems
 */
data class FolderItem(val imageItems: ArrayList<ImageItem>) {

    var isAll = false
    var folderName = ""
    var folderCoverUri: Uri = Uri.parse("http://www.google.com")

    init {
        if (imageItems.isNotEmpty()) {
            folderName = imageItems[0].folderName
        }
        if (imageItems.isNotEmpty()) {
            folderCoverUri = imageItems[imageItems.lastIndex].uri
        }
    }

    val itemsCount: Int
        get() = imageItems.size

    val path: String
        get() {
            if (isAll) {
                return "/"
            }
            // isAll overrides this with the root path, and an empty folder that is not isAll gives
            // an empty path.
            return if (imageItems.isNotEmpty()) imageItems[0].folderPath else ""
        }

    val isHide: Boolean
        get() {
            // Returns true as soon as any one item is hidden.
            for (item in imageItems) {
                if (item.isHide) return true
            }
            return false
        }
}
