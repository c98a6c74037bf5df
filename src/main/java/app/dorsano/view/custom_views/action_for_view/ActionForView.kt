/*
 * Builds a collapsible action bar with share and delete buttons and five star-rating chips.
 * viewState decides which buttons look active and which taps reach IActionForListener, while setup
 * wires those taps, shows only the chips for the given ratings and routes chip taps to
 * IChipsPlayerAdapterListener. The adapter side reports back through selectedAll and
 * deselectedAll, which set each chip's isAllSelected flag that the next chip tap reads. Tapping
 * the arrow animates the height of expandLayout between zero and a dimension value while turning
 * the arrow. The arrow works once inflation finishes, but buttons and chips respond only after
 * setup is called.
 */
package app.dorsano.view.custom_views.action_for_view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.dorsano.R
import app.dorsano.view.custom_views.ChipsView

/**
 * Duration in milliseconds of the arrow rotations only, as the height animations set their own
 * 200L.
 */
private const val ROTATION_DURATION = 200L

/**
 * Values for viewState: DISABLE_ALL blocks both buttons, ENABLE_ALL allows both, DELETE_ONLY
 * allows delete but not share.
 */
const val DISABLE_ALL = 0
const val ENABLE_ALL = 1
const val DELETE_ONLY = 2

class ActionForView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), IPlayerSelectedListener {
    /**
     * Starts true, so the first arrow tap collapses the bar.
     */
    var isExpand = true
        private set
    /**
     * The running height animation, cancelled when the next one starts so the two don't fight.
     */
    private var heightAnimator: ValueAnimator? = null
    var viewState: Int = DISABLE_ALL
        set(value) {
            // Only a real change of state refreshes the buttons
            if (value != field) {
                field = value
                refreshView()
            }
        }

    /**
     * Maps viewState to button styling, so any other integer leaves the buttons as they were.
     */
    private fun refreshView() {
        when(viewState) {
            DISABLE_ALL -> {
                disableDelete()
                disableShare()
            }
            ENABLE_ALL -> {
                enableDelete()
                enableShare()
            }
            DELETE_ONLY -> {
                enableDelete()
                disableShare()
            }
        }
    }

    /**
     * Restores touch feedback and the active tint on both share icons that disableShare removed.
     */
    private fun enableShare() {
        findViewById<ImageView>(R.id.shareImage).isEnabled = true

        val outValue = TypedValue()
        // With resolveRefs true, outValue.resourceId holds the theme's selectable background
        // drawable, which gives the layout its press ripple back.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        findViewById<LinearLayout>(R.id.shareLayout).setBackgroundResource(outValue.resourceId)
        findViewById<ImageView>(R.id.shareImage).setColorFilter(Color.argb(255, 0, 135, 177))
        findViewById<ImageView>(R.id.shareLayoutImage).setColorFilter(Color.argb(255, 0, 135, 177))
    }

    private fun enableDelete() {
        findViewById<ImageView>(R.id.deleteImage).isEnabled = true

        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        findViewById<LinearLayout>(R.id.deleteLayout).setBackgroundResource(outValue.resourceId)

        findViewById<ImageView>(R.id.deleteImage).setColorFilter(Color.argb(255, 0, 135, 177))
        findViewById<ImageView>(R.id.deleteLayoutImage).setColorFilter(Color.argb(255, 0, 135, 177))
    }

    /**
     * A null background removes press feedback, and black at alpha 97 of 255, about 38 percent,
     * greys both icons.
     */
    private fun disableShare() {
        findViewById<ImageView>(R.id.shareImage).isEnabled = false
        findViewById<LinearLayout>(R.id.shareLayout).background = null
        findViewById<ImageView>(R.id.shareImage).setColorFilter(Color.argb(97, 0, 0, 0))
        findViewById<ImageView>(R.id.shareLayoutImage).setColorFilter(Color.argb(97, 0, 0, 0))
    }

    private fun disableDelete() {
        findViewById<ImageView>(R.id.deleteImage).isEnabled = false
        findViewById<LinearLayout>(R.id.deleteLayout).background = null
        findViewById<ImageView>(R.id.deleteImage).setColorFilter(Color.argb(97, 0, 0, 0))
        findViewById<ImageView>(R.id.deleteLayoutImage).setColorFilter(Color.argb(97, 0, 0, 0))
    }

    /**
     * Each click handler reads viewState at tap time, so disabled buttons still receive clicks but
     * drop them: share passes only in ENABLE_ALL, delete in ENABLE_ALL or DELETE_ONLY. A chip is
     * visible only when its star count is in ratings, so an empty set hides all five and values
     * outside 1 to 5 are ignored.
     */
    fun setup(listener: IActionForListener, adapterListenerChips: IChipsPlayerAdapterListener, ratings: Set<Int>) {
        findViewById<ImageView>(R.id.shareImage).setOnClickListener {
            if(viewState == ENABLE_ALL)
                listener.onShareClicked()
        }

        findViewById<ImageView>(R.id.deleteImage).setOnClickListener {
            if(viewState != DISABLE_ALL)
                listener.onDeleteClicked()
        }

        // The layout around each icon repeats the icon's rule, so either one triggers the same
        // callback.
        findViewById<LinearLayout>(R.id.shareLayout).setOnClickListener {
            if(viewState == ENABLE_ALL)
                listener.onShareClicked()
        }

        findViewById<LinearLayout>(R.id.deleteLayout).setOnClickListener {
            if(viewState != DISABLE_ALL)
                listener.onDeleteClicked()
        }

        if(ratings.contains(1))
            findViewById<ChipsView>(R.id.oneStar).visibility = View.VISIBLE
        else
            findViewById<ChipsView>(R.id.oneStar).visibility = View.GONE

        if(ratings.contains(2))
            findViewById<ChipsView>(R.id.twoStars).visibility = View.VISIBLE
        else
            findViewById<ChipsView>(R.id.twoStars).visibility = View.GONE

        if(ratings.contains(3))
            findViewById<ChipsView>(R.id.threeStars).visibility = View.VISIBLE
        else
            findViewById<ChipsView>(R.id.threeStars).visibility = View.GONE

        if(ratings.contains(4))
            findViewById<ChipsView>(R.id.fourStars).visibility = View.VISIBLE
        else
            findViewById<ChipsView>(R.id.fourStars).visibility = View.GONE

        if(ratings.contains(5))
            findViewById<ChipsView>(R.id.fiveStars).visibility = View.VISIBLE
        else
            findViewById<ChipsView>(R.id.fiveStars).visibility = View.GONE

        // One listener serves all five chips and picks the star count from the tapped view's id. A
        // chip already all-selected asks for deselectAll, otherwise selectAll. The listener
        // doesn't set isAllSelected itself, as selectedAll and deselectedAll below do that.
        val chipsListener = object: View.OnClickListener {
            override fun onClick(view: View) {
                when (view.id) {
                    R.id.oneStar -> {
                        if(findViewById<ChipsView>(R.id.oneStar).isAllSelected)
                            adapterListenerChips.deselectAll(1)
                        else
                            adapterListenerChips.selectAll(1)
                    }
                    R.id.twoStars -> {
                        if(findViewById<ChipsView>(R.id.twoStars).isAllSelected)
                            adapterListenerChips.deselectAll(2)
                        else
                            adapterListenerChips.selectAll(2)
                    }
                    R.id.threeStars -> {
                        if(findViewById<ChipsView>(R.id.threeStars).isAllSelected)
                            adapterListenerChips.deselectAll(3)
                        else
                            adapterListenerChips.selectAll(3)
                    }
                    R.id.fourStars -> {
                        if(findViewById<ChipsView>(R.id.fourStars).isAllSelected)
                            adapterListenerChips.deselectAll(4)
                        else
                            adapterListenerChips.selectAll(4)
                    }
                    R.id.fiveStars -> {
                        if(findViewById<ChipsView>(R.id.fiveStars).isAllSelected)
                            adapterListenerChips.deselectAll(5)
                        else
                            adapterListenerChips.selectAll(5)
                    }
                }
            }
        }

        findViewById<ChipsView>(R.id.oneStar).setOnClickListener(chipsListener)
        findViewById<ChipsView>(R.id.twoStars).setOnClickListener(chipsListener)
        findViewById<ChipsView>(R.id.threeStars).setOnClickListener(chipsListener)
        findViewById<ChipsView>(R.id.fourStars).setOnClickListener(chipsListener)
        findViewById<ChipsView>(R.id.fiveStars).setOnClickListener(chipsListener)
    }

    /**
     * Child views exist only after inflation, so lookups start here. refreshView is called
     * directly because the viewState setter skips the unchanged initial DISABLE_ALL, and without
     * this call the buttons would keep their layout styling.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<ImageView>(R.id.expandArrowImage).setOnClickListener {
            // isExpand flips as soon as an animation starts, so a second tap in mid-animation
            // stops it and reverses direction from the height measured at that moment.
            if(!isExpand) {
                slideUp()
                expandRotation()
            } else {
                slideDown()
                collapseRotation()
            }
        }

        refreshView()
    }

    /**
     * Shrinks expandLayout from its current measured height to 0 over 200 ms by writing
     * layoutParams.height on each frame, and reassigning layoutParams makes the layout remeasure.
     */
    private fun slideDown() {
        val valueAnimator =
                ValueAnimator.ofInt(findViewById<LinearLayout>(R.id.expandLayout).measuredHeight, 0)
        valueAnimator.duration = 200L
        valueAnimator.addUpdateListener {
            val value = valueAnimator.animatedValue as Int
            val layoutParams = findViewById<LinearLayout>(R.id.expandLayout).layoutParams
            layoutParams.height = value
            findViewById<LinearLayout>(R.id.expandLayout).layoutParams = layoutParams

            // The swap to the icon row happens only on the final frame, so a collapse cancelled
            // midway leaves the text showing.
            if(value == 0) {
                findViewById<LinearLayout>(R.id.iconLayout).visibility = View.VISIBLE

                findViewById<TextView>(R.id.actionForText).visibility = View.GONE
            }
        }

        // Cancelling first keeps two animators from writing the height in turn.
        heightAnimator?.cancel()
        heightAnimator = valueAnimator
        valueAnimator.start()

        // Set at start, not at the end, so the next arrow tap reverses direction.
        isExpand = false
    }

    /**
     * Unlike slideDown, the text replaces the icon row at the start, so it shows while the bar
     * grows.
     */
    private fun slideUp() {
        findViewById<LinearLayout>(R.id.iconLayout).visibility = View.GONE

        findViewById<TextView>(R.id.actionForText).visibility = View.VISIBLE

        // getDimension returns pixels as a float, and toInt truncates, so 56.7 px becomes 56.
        val height = resources.getDimension(R.dimen.expandLayout_height).toInt()

        val valueAnimator =
                ValueAnimator.ofInt(findViewById<LinearLayout>(R.id.expandLayout).measuredHeight, height)
        valueAnimator.duration = 200L
        valueAnimator.addUpdateListener {
            val value = valueAnimator.animatedValue as Int
            val layoutParams = findViewById<LinearLayout>(R.id.expandLayout).layoutParams
            layoutParams.height = value
            findViewById<LinearLayout>(R.id.expandLayout).layoutParams = layoutParams
        }

        heightAnimator?.cancel()
        heightAnimator = valueAnimator
        valueAnimator.start()

        isExpand = true
    }

    /**
     * Turns the arrow from 180° back to 0° about its own centre, as the 0.5 pivots are fractions
     * of its size.
     */
    private fun expandRotation() {
        val animate = RotateAnimation(
                180f,
                0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f)
        animate.duration = ROTATION_DURATION
        // The arrow is unrotated while expanded, as it starts, and turned by 180° while collapsed.
        // fillAfter keeps the arrow at its final angle. Without it, the arrow snaps back to 0°
        // when the animation ends.
        animate.fillAfter = true
        animate.interpolator = LinearInterpolator()
        findViewById<ImageView>(R.id.expandArrowImage).startAnimation(animate)
    }

    /**
     * Mirror of expandRotation, from 0° to 180°.
     */
    private fun collapseRotation() {
        val animate = RotateAnimation(
                0f,
                180f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f)
        animate.duration = ROTATION_DURATION
        animate.fillAfter = true
        animate.interpolator = LinearInterpolator()
        findViewById<ImageView>(R.id.expandArrowImage).startAnimation(animate)
    }

    /**
     * Called by the adapter side when every item of a star count is selected, and any count
     * outside 1 to 5 changes nothing.
     */
    override fun selectedAll(stars: Int) {
       when(stars) {
            1 -> findViewById<ChipsView>(R.id.oneStar).isAllSelected = true
            2 -> findViewById<ChipsView>(R.id.twoStars).isAllSelected = true
            3 -> findViewById<ChipsView>(R.id.threeStars).isAllSelected = true
            4 -> findViewById<ChipsView>(R.id.fourStars).isAllSelected = true
            5 -> findViewById<ChipsView>(R.id.fiveStars).isAllSelected = true
        }
    }

    /**
     * Clears the chip's all-selected flag, so its next tap asks for selectAll.
     */
    override fun deselectedAll(stars: Int) {
        when(stars) {
            1 -> findViewById<ChipsView>(R.id.oneStar).isAllSelected = false
            2 -> findViewById<ChipsView>(R.id.twoStars).isAllSelected = false
            3 -> findViewById<ChipsView>(R.id.threeStars).isAllSelected = false
            4 -> findViewById<ChipsView>(R.id.fourStars).isAllSelected = false
            5 -> findViewById<ChipsView>(R.id.fiveStars).isAllSelected = false
        }
    }

}
