/*
 * Fills the view's whole bounds with the LinearGradient last passed to setGradient.
 */
package app.dorsano.view.custom_views

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class GradientDrawer(ctx: Context, attrs: AttributeSet) : View(ctx, attrs) {

    private var mGradient: LinearGradient? = null

    /**
     * Before setGradient is called the shader is null, so the rectangle is drawn in the paint's
     * plain default colour.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val paint = Paint()
        paint.shader = mGradient
        canvas?.drawRect(Rect(0, 0, width, height), paint)
    }

    /**
     * Only stores the shader and does not invalidate, so it shows on the next redraw.
     */
    fun setGradient(gradient: LinearGradient) {
        mGradient = gradient
    }
}
