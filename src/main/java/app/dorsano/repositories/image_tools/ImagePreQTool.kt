/*
 * Lists and deletes device images through the MediaStore external images table, using the file
 * path column that is deprecated since Android Q. Scanning queries every image row, checks each
 * file on disk and builds an ImageItem for non-empty files; deletion queries the item's uri and
 * deletes through the same ContentResolver.
 */
package app.dorsano.repositories.image_tools

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import app.dorsano.models.ImageItem
import java.io.File

/**
 * Implementation of [ImageTool] to scan images before [android.os.Build.VERSION_CODES.Q]
 * model does not depend on Context
 */

class ImagePreQTool(private val contentResolver: ContentResolver) : ImageTool {
    @Suppress("DEPRECATION")
    override fun getImage(): List<ImageItem> {
        val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID
        )
        // The !! throws if the provider returns a null cursor.
        val cursor = contentResolver.query(uri, projection, null, null, null)!!
        val images = ArrayList<ImageItem>()
        // The cursor is closed also when reading a row throws.
        try {
            val columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val idIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)

            while (cursor.moveToNext()) {
                val absolutePathOfImage = cursor.getString(columnIndexData)
                val id = cursor.getString(idIndexData)
                val file = File(absolutePathOfImage)
                val timeStamp = file.lastModified()
                // File.length() is 0 for missing files as well as empty ones, so both are skipped.
                if (file.length() > 0) {
                    images.add(ImageItem(id, timeStamp, absolutePathOfImage, false, 0, 0, 0, file.length()))
                }
            }
        } finally {
            cursor.close()
        }
        return images
    }

    @Suppress("DEPRECATION")
    override fun deleteImage(imageItem: ImageItem) {
        val uri: Uri = imageItem.uri
        val projection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID
        )
        val cursor = contentResolver.query(uri, projection, null, null, null)!!
        // The delete runs only if the query at that uri returns a row.
        while (cursor.moveToNext()) {
            contentResolver.delete(uri, null, null)
        }
        cursor.close()
    }
}
