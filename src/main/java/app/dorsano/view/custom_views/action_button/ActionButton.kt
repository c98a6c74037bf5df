/*
 * Card button with a begin face and a compare face that slides off and back on along the bottom
 * edge. setup stores the listener, and each click calls onBeginClicked or onCompareClicked
 * depending on state. changeCompareToBegin slides the card down, waits DOWN_DELAY, switches to the
 * begin face and slides it back up. The card must contain actionImage and actionText views.
 */
package app.dorsano.view.custom_views.action_button

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.animation.TranslateAnimation
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView

import app.dorsano.R

/**
 * Used both as the slide-down duration and as the wait before the face switch, so the face changes
 * once the card is out of view.
 */
private const val DOWN_DELAY = 300L
/**
 * Extra pixels beyond the card's height, so the card moves fully past its resting place.
 */
private const val DEPTH = 60

const val BEGIN_STATE = 0
const val COMPARE_STATE = 1

class ActionButton(context: Context, attrs: AttributeSet?) : CardView(context, attrs) {

    /**
     * Clicks do nothing until this is called. The click lambda uses this listener argument, not
     * the field, so later changes to the listener field do not change what a click calls.
     */
    fun setup(listener: IActionButtonListener) {
        this.listener = listener
        setOnClickListener {
            if (state == BEGIN_STATE) listener.onBeginClicked()
            else listener.onCompareClicked()
        }
    }

    var isOnTheScreen = true

    /**
     * A value other than the two state codes is stored but leaves the face unchanged. The initial
     * value does not run the setter.
     */
    var state = BEGIN_STATE
        set(value) {
            when (value) {
                BEGIN_STATE -> {
                    this.findViewById<AppCompatImageView>(R.id.actionImage).setImageResource(R.drawable.ic_begin)
                    val text = this.findViewById<TextView>(R.id.actionText)
                    text.text = context.getString(R.string.begin)
                }
                COMPARE_STATE -> {
                    this.findViewById<AppCompatImageView>(R.id.actionImage)
                        .setImageResource(R.drawable.ic_compare)
                    val text = this.findViewById<TextView>(R.id.actionText)
                    text.text = context.getString(R.string.compare)
                }
            }
            field = value
        }

    var listener: IActionButtonListener? = null

    fun slideUp() {
        this.isFocusable = true
        this.isClickable = true
        // Slides up from height plus DEPTH down to its resting place over 500 ms. fillAfter keeps
        // it at the end position.
        val current = TranslateAnimation(0.toFloat(), 0.toFloat(), height.toFloat() + DEPTH, 0.toFloat())
        current.duration = 500
        current.fillAfter = true
        this.startAnimation(current)
        isOnTheScreen = true
    }

    fun slideDown() {
        // The animation moves only the drawing, not the touch area, so clicks are turned off here
        // to keep the empty spot from responding.
        this.isFocusable = false
        this.isClickable = false
        val current = TranslateAnimation(0.toFloat(), 0.toFloat(), 0.toFloat(), height.toFloat() + DEPTH)
        current.duration = DOWN_DELAY
        current.fillAfter = true
        this.startAnimation(current)
        isOnTheScreen = false
    }

    fun changeCompareToBegin() {
        slideDown()
        // Handler() takes the calling thread's looper, so this must be called on a thread that has
        // one, such as the main thread.
        Handler().postDelayed({
            state = BEGIN_STATE
            slideUp()
        }, DOWN_DELAY)
    }
}
