/*
 * Layout that handles its own touches through a GestureDetector. Each constructor calls init, so
 * the detector exists before any touch arrives. onTouchEvent returns the detector's answer, so a
 * touch that lands on this layout and no child is reported as consumed.
 */
package app.dorsano.view.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.RelativeLayout

class DoubleTapLayout : RelativeLayout {

    /**
     * onTouchEvent asserts this is non-null, so it must not be set back to null.
     */
    var gestureDetector: GestureDetector? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(context)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return gestureDetector!!.onTouchEvent(e)
    }

    fun init(context: Context) {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true here lets the detector claim the down event, so this view goes on
            // receiving the rest of the gesture, and double-tap detection needs that.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            // A double tap is consumed with no other action.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                return true
            }
        })
    }
}
