// Stand-in for the device's media store (MediaStore.Images), for the app's start and for tests:
// a ContentProvider to register for authority "media" over the image files found (recursively)
// in the folder named by the system property "media.dir". Never registered in the manifest.
// Answers content://media/external/images/media (all images) and .../media/<id> (one image),
// with columns _data, _id and _display_name; an image's _id is the CRC32 of its absolute path.
// An item's file is opened read-only for the readers of its content URI.
package devicestub

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.zip.CRC32

class MediaStoreProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        val columns = projection
            ?: arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        for (file in filesFor(uri)) {
            cursor.addRow(columns.map { column ->
                when (column) {
                    MediaStore.Images.Media.DATA -> file.absolutePath
                    MediaStore.Images.Media._ID -> idOf(file)
                    MediaStore.Images.Media.DISPLAY_NAME -> file.name
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        if (matcher.match(uri) != ITEM) return 0
        return filesFor(uri).count { it.delete() }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = filesFor(uri).singleOrNull() ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    private fun filesFor(uri: Uri): List<File> = when (matcher.match(uri)) {
        ALL -> images()
        ITEM -> images().filter { idOf(it) == uri.lastPathSegment!!.toLong() }
        // Other tables (thumbnails, ...) hold nothing here, as on a device without thumbnails.
        else -> emptyList()
    }

    /** The image files under media.dir, sorted by path; none when it is unset. */
    private fun images(): List<File> {
        val dir = System.getProperty(DIR_PROPERTY) ?: return emptyList()
        return File(dir).walkTopDown()
            .filter { it.isFile && it.extension.lowercase() in EXTENSIONS }
            .map { it.absoluteFile }
            .sortedBy { it.path }
            .toList()
    }

    companion object {
        const val DIR_PROPERTY = "media.dir"
        private val EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
        private const val ALL = 1
        private const val ITEM = 2
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("media", "external/images/media", ALL)
            addURI("media", "external/images/media/#", ITEM)
        }

        /** Same file path, same id, on every scan. */
        fun idOf(file: File): Long = CRC32().apply { update(file.absolutePath.toByteArray()) }.value
    }
}
