package app.dorsano.view.custom_views.fast_scroll

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView with a [FastScroller] thumb drawn over its items.
 */
class FastScrollRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    val fastScroller = FastScroller(this)

    init {
        addOnItemTouchListener(fastScroller)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        fastScroller.draw(canvas)
    }
}
