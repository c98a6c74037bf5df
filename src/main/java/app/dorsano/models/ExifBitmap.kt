/*
 * Pairs a bitmap with its Exif orientation and turns that orientation into a negative rotation
 * angle.
 */
package app.dorsano.models

import android.graphics.Bitmap
import android.media.ExifInterface

/**
 *
 * Image bitmap and its Exif information
 */
data class ExifBitmap(val bitmap: Bitmap,
                      var orientation: Int = -1) {

    fun getDegree(): Int {
        // Any other orientation, including the default -1, yields 0.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_180 -> -180
            ExifInterface.ORIENTATION_ROTATE_90 -> -90
            ExifInterface.ORIENTATION_ROTATE_270 -> -270
            else -> 0
        }
    }
}
