/*
 * Shows a rating as star images: setting numStars lights the first numStars image children and
 * dims the rest.
 */
package app.dorsano.view.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import app.dorsano.R

class RatingBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * i counts every child, not only images. For example, numStars 3 with five star children
     * lights children 0, 1 and 2. The initial value 1 does not run the setter.
     */
    var numStars: Int = 1
        set(value) {
            field = value
            (0..childCount).forEach { i ->
                val star: View? = getChildAt(i)
                if (star is ImageView) {
                    if (i < numStars) {
                        star.setImageResource(R.drawable.ic_rating_star)
                    } else star.setImageResource(R.drawable.ic_rating_star_disable)
                }
            }
        }
}
