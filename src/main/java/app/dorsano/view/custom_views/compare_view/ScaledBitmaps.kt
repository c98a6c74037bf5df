package app.dorsano.view.custom_views.compare_view

import android.graphics.Bitmap

/**
 * Scaled bitmaps model
 */
class ScaledBitmaps(
    val firstBitmap: Bitmap,
    val secondBitmap: Bitmap,
)
