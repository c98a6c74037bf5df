// Stand-in for AppIntro 6 (com.github.appintro): AppIntro2, an activity paging through slides
// with skip / next / done buttons and a dot indicator (layout res/layout/appintro2.xml).
package com.github.appintro

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * Pages the fragments passed to addSlide in a ViewPager, and on each page change redraws the
 * buttons (done on the last slide, next and skip before it) and one dot per slide; skip and done
 * pass the current slide to overridable hooks, which are empty here.
 */
open class AppIntro2 : AppCompatActivity() {
    private val slides = mutableListOf<Fragment>()
    private lateinit var pager: ViewPager
    private lateinit var adapter: SlidesAdapter
    private lateinit var indicator: LinearLayout
    private lateinit var nextButton: View
    private lateinit var skipButton: View
    private lateinit var doneButton: View
    private var selectedIndicatorColor = Color.WHITE
    private var unselectedIndicatorColor = Color.argb(0x80, 0xFF, 0xFF, 0xFF)
    private var backButtonLocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.appintro2)
        pager = findViewById(R.id.appintro_pager)
        indicator = findViewById(R.id.appintro_indicator)
        nextButton = findViewById(R.id.next)
        skipButton = findViewById(R.id.skip)
        doneButton = findViewById(R.id.done)

        adapter = SlidesAdapter(supportFragmentManager)
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = refresh()
        })
        nextButton.setOnClickListener { pager.currentItem = pager.currentItem + 1 }
        skipButton.setOnClickListener { onSkipPressed(currentFragment()) }
        doneButton.setOnClickListener { onDonePressed(currentFragment()) }
        refresh()
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        adapter.notifyDataSetChanged()
        refresh()
    }

    fun setTransformer(appIntroTransformer: AppIntroPageTransformerType) {
        when (appIntroTransformer) {
            AppIntroPageTransformerType.Depth -> pager.setPageTransformer(true, DepthPageTransformer())
        }
    }

    fun setIndicatorColor(selectedIndicatorColor: Int, unselectedIndicatorColor: Int) {
        this.selectedIndicatorColor = selectedIndicatorColor
        this.unselectedIndicatorColor = unselectedIndicatorColor
        refresh()
    }

    /** While locked, the system back button does nothing. */
    fun setSystemBackButtonLocked(locked: Boolean) {
        backButtonLocked = locked
    }

    fun setBackgroundDrawable(drawable: Drawable?) {
        findViewById<View>(R.id.appintro_background).background = drawable
    }

    protected open fun onSkipPressed(currentFragment: Fragment?) {}

    protected open fun onDonePressed(currentFragment: Fragment?) {}

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (backButtonLocked) return
        if (pager.currentItem > 0) {
            pager.currentItem = pager.currentItem - 1
        } else {
            super.onBackPressed()
        }
    }

    private fun currentFragment(): Fragment? = slides.getOrNull(pager.currentItem)

    /** Shows done on the last slide, next and skip before it, and one dot per slide. */
    private fun refresh() {
        val current = pager.currentItem
        val onLast = current >= slides.size - 1
        doneButton.visibility = if (onLast) View.VISIBLE else View.GONE
        nextButton.visibility = if (onLast) View.GONE else View.VISIBLE
        skipButton.visibility = if (onLast) View.GONE else View.VISIBLE

        indicator.removeAllViews()
        val size = (8 * resources.displayMetrics.density).toInt()
        for (i in slides.indices) {
            val dot = View(this)
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == current) selectedIndicatorColor else unselectedIndicatorColor)
            }
            indicator.addView(dot, LinearLayout.LayoutParams(size, size).apply {
                setMargins(size / 2, 0, size / 2, 0)
            })
        }
    }

    private inner class SlidesAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment = slides[position]
        override fun getCount(): Int = slides.size
    }

    /** The leaving page slides away; the coming page grows from 3/4 size and fades in behind it. */
    private class DepthPageTransformer : ViewPager.PageTransformer {
        override fun transformPage(page: View, position: Float) {
            when {
                position <= -1f || position >= 1f -> page.alpha = 0f
                position <= 0f -> {
                    page.alpha = 1f
                    page.translationX = 0f
                    page.scaleX = 1f
                    page.scaleY = 1f
                }
                else -> {
                    val scale = 0.75f + 0.25f * (1f - abs(position))
                    page.alpha = 1f - position
                    page.translationX = page.width * -position
                    page.scaleX = scale
                    page.scaleY = scale
                }
            }
        }
    }
}
