package app.dorsano.view.custom_views

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Puts half of [space] around every item, so neighbouring items are [space] apart.
 */
class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val half = space / 2
        outRect.set(half, half, half, half)
    }
}
