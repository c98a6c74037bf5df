package app.dorsano.repositories.image_tools

import app.dorsano.models.ImageItem

/**
 * Interface to scan and delete image
 */

interface ImageTool {

    /**
     * Synchronous; ImageRepository wraps scanning and deletion in Rx types.
     */
    fun getImage(): List<ImageItem>

    fun deleteImage(imageItem: ImageItem)
}
