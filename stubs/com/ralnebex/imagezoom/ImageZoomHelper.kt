// Stand-in for the ImageZoom library (com.ralnebex.imagezoom): ImageZoomHelper.
// A two-finger pinch that starts on a visible view tagged with R.id.zoomable shows a snapshot of
// that view over the activity, scaled by the pinch about the pinch centre, until the fingers lift.
package com.ralnebex.imagezoom

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.hypot

class ImageZoomHelper(private val activity: Activity) {
    private var target: View? = null
    private var targetVisibility = View.VISIBLE
    private var overlay: ImageView? = null
    private var startDistance = 0f
    private var startCenterX = 0f
    private var startCenterY = 0f
    /** True from the start of a zoom until the last finger lifts: those events are ours. */
    private var consuming = false

    fun onDispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN ->
                if (!consuming && ev.pointerCount == 2) startZoom(ev)
            MotionEvent.ACTION_MOVE ->
                if (overlay != null && ev.pointerCount >= 2) updateZoom(ev)
            MotionEvent.ACTION_POINTER_UP ->
                endZoom()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                endZoom()
                val wasConsuming = consuming
                consuming = false
                return wasConsuming
            }
        }
        return consuming
    }

    private fun startZoom(ev: MotionEvent) {
        val decor = activity.window.decorView as ViewGroup
        val view = findZoomable(decor, ev.getX(0).toInt(), ev.getY(0).toInt()) ?: return

        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))

        val viewLocation = IntArray(2).also { view.getLocationInWindow(it) }
        val decorLocation = IntArray(2).also { decor.getLocationInWindow(it) }
        val image = ImageView(activity)
        image.setImageBitmap(bitmap)
        image.layoutParams = FrameLayout.LayoutParams(view.width, view.height).apply {
            leftMargin = viewLocation[0] - decorLocation[0]
            topMargin = viewLocation[1] - decorLocation[1]
        }

        startDistance = distance(ev)
        startCenterX = (ev.getX(0) + ev.getX(1)) / 2
        startCenterY = (ev.getY(0) + ev.getY(1)) / 2
        image.pivotX = startCenterX - viewLocation[0]
        image.pivotY = startCenterY - viewLocation[1]
        decor.addView(image)

        // The views under the fingers saw the first finger go down: tell them the gesture is gone.
        val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
        activity.window.superDispatchTouchEvent(cancel)
        cancel.recycle()

        target = view
        targetVisibility = view.visibility
        view.visibility = View.INVISIBLE
        overlay = image
        consuming = true
    }

    private fun updateZoom(ev: MotionEvent) {
        val image = overlay ?: return
        val scale = if (startDistance > 0f) distance(ev) / startDistance else 1f
        image.scaleX = scale
        image.scaleY = scale
        image.translationX = (ev.getX(0) + ev.getX(1)) / 2 - startCenterX
        image.translationY = (ev.getY(0) + ev.getY(1)) / 2 - startCenterY
    }

    private fun endZoom() {
        val image = overlay ?: return
        (image.parent as? ViewGroup)?.removeView(image)
        target?.visibility = targetVisibility
        target = null
        overlay = null
    }

    private fun distance(ev: MotionEvent): Float =
        hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1))

    /** The topmost shown view tagged zoomable whose on-screen rect holds (x, y), in window coordinates. */
    private fun findZoomable(view: View, x: Int, y: Int): View? {
        if (!view.isShown) return null
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) {
                findZoomable(view.getChildAt(i), x, y)?.let { return it }
            }
        }
        if (view.getTag(R.id.zoomable) == null) return null
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val rect = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        return if (rect.contains(x, y)) view else null
    }
}
