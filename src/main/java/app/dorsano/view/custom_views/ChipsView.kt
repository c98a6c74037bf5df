/*
 * Shows a selected or unselected chip: setting isAllSelected turns every ImageView child into a
 * lit or dimmed star and swaps the chip's background to match.
 */
package app.dorsano.view.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import app.dorsano.R

class ChipsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * isAllSelected is read after field is assigned, so it equals value. Children that are not
     * ImageViews keep their look.
     */
    var isAllSelected: Boolean = false
        set(value) {
            field = value
            (0..childCount).forEach { i ->
                val star: View? = getChildAt(i)
                if (star is ImageView) {
                    if (isAllSelected) {
                        star.setImageResource(R.drawable.ic_rating_star)
                    } else star.setImageResource(R.drawable.ic_rating_star_disable)
                }
            }
            background = if (value) resources.getDrawable(R.drawable.rating_chips_selected_background, null)
            else resources.getDrawable(R.drawable.rating_chips_background, null)
        }
}
