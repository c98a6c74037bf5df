package app.dorsano.view.custom_views

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Draws [drawable] with bitmap filtering and anti-aliasing turned off, so a scaled pointer keeps
 * hard edges.
 */
class AliasingDrawableWrapper(private val drawable: Drawable?) : Drawable() {

    private val aliasingFilter = PaintFlagsDrawFilter(
        android.graphics.Paint.FILTER_BITMAP_FLAG or android.graphics.Paint.ANTI_ALIAS_FLAG, 0
    )

    override fun draw(canvas: Canvas) {
        val oldFilter = canvas.drawFilter
        canvas.drawFilter = aliasingFilter
        drawable?.bounds = bounds
        drawable?.draw(canvas)
        canvas.drawFilter = oldFilter
    }

    override fun getIntrinsicWidth() = drawable?.intrinsicWidth ?: -1

    override fun getIntrinsicHeight() = drawable?.intrinsicHeight ?: -1

    override fun setAlpha(alpha: Int) {
        drawable?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable?.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
