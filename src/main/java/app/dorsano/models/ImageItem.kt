/*
 * Describes one media-store image with its match counters, rating and file size, and serves as a
 * gallery entry that can pass through a Parcel. Its content Uri is built from the id, and the
 * folder name and folder path are split from the file path. The Parcel write and read steps follow
 * one fixed field order.
 */
package app.dorsano.models

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import app.dorsano.R
import app.dorsano.adapters.IMAGE_ITEM_TYPE
import app.dorsano.utils.LocaleUtil
import app.dorsano.voting.elo.DEFAULT_RATING
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 *
 * Image data
 */
data class ImageItem(val id: String,
                     val creationDate: Long,
                     val path: String,
                     var isHide: Boolean = false,
                     var winCount: Int,
                     var looseCount: Int,
                     var tieCount: Int,
                     var fileSize: Long
) : GalleryItem, Parcelable {

    /**
     * These are kept apart from winCount, looseCount and tieCount, which are the only counters
     * that feed matchesCount.
     */
    var totalWins : Int = 0
    var totalLosses : Int = 0
    var totalTies :Int = 0

    var emojiUnicode: Int = 0

    var rating: Int = DEFAULT_RATING

    /**
     * Computed once at construction, so id 42 gives the external images content Uri with 42
     * appended.
     */
    val uri: Uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id)

    /**
     * For example, 3 wins, 1 loss and 2 ties give 6.
     */
    val matchesCount: Int
        get() = winCount + looseCount + tieCount

    fun getStringDate(context: Context): String {
        val now = Calendar.getInstance()
        val dateCal = Calendar.getInstance()
        dateCal.timeInMillis = creationDate
        if (now.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)) {
            if (dateCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.today)
            }
            // Yesterday is detected by day-of-year minus one within the same year only, so it
            // misses across a year boundary.
            if (dateCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) - 1) {
                return context.getString(R.string.yesterday)
            }
        }
        return SimpleDateFormat(STRING_DATE_FORMAT, LocaleUtil().getCurrentLocale(context)).format(creationDate)
    }

    override fun getType(): Int {
        return IMAGE_ITEM_TYPE
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match createFromParcel exactly; totalWins, totalLosses, totalTies and
     * emojiUnicode are not written, so they return to their defaults after unparcelling.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeLong(creationDate)
        parcel.writeString(path)
        // The Boolean is written as an int, and any nonzero value reads back as hidden.
        parcel.writeInt(if (isHide) 1 else 0)
        parcel.writeInt(winCount)
        parcel.writeInt(looseCount)
        parcel.writeInt(tieCount)
        parcel.writeLong(fileSize)
        // Rating goes last, matching the apply block that reads it after the constructor fields.
        parcel.writeInt(rating)
    }

    val folderName: String
        get() {
            // For /a/b/c.jpg the chunks are empty, a, b and c.jpg, and dropping the file name
            // leaves b. The path must contain a slash, or the list empties and indexing throws.
            val pathChunks = path.split("/").toMutableList()
            pathChunks.removeAt(pathChunks.lastIndex)
            return pathChunks[pathChunks.lastIndex]
        }

    val folderPath: String
        get() {
            val pathChunks = path.split("/").toMutableList()
            pathChunks.removeAt(pathChunks.lastIndex)
            // Rejoins the remaining chunks, each followed by a slash, so /a/b/c.jpg gives /a/b/.
            val buffer = StringBuffer()
            for (item in pathChunks) {
                buffer.append(item)
                buffer.append("/")
            }
            return buffer.toString()
        }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageItem> {

            override fun createFromParcel(parcel: Parcel): ImageItem {
                val id = parcel.readString()!!
                val creationDate = parcel.readLong()
                val path = parcel.readString()!!
                val isHide = parcel.readInt() != 0
                val winCount = parcel.readInt()
                val looseCount = parcel.readInt()
                val tieCount = parcel.readInt()
                val fileSize = parcel.readLong()
                // rating is not a constructor parameter, so it is read after the eight constructor
                // fields and set on the new instance.
                return ImageItem(id = id, creationDate = creationDate, path = path, isHide = isHide,
                        winCount = winCount, looseCount = looseCount, tieCount = tieCount,
                        fileSize = fileSize).apply { rating = parcel.readInt() }
            }

            override fun newArray(size: Int): Array<ImageItem?> {
                return arrayOfNulls(size)
            }
        }
    }


}
