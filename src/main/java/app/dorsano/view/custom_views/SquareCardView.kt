package app.dorsano.view.custom_views

import android.content.Context
import android.util.AttributeSet

import androidx.cardview.widget.CardView

/**
 * A card as high as it is wide.
 */
class SquareCardView(context: Context, attrs: AttributeSet?) : CardView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
