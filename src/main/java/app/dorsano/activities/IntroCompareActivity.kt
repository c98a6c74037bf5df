/*
 * Shows a four-page swipe intro for photo comparison with depth transitions and custom button
 * icons, and records whether the user skipped or finished it. Skip and done both leave the same
 * way: they log their analytic event, let the base class run, then open ChooseBestPhotoActivity
 * and close the intro.
 */
package app.dorsano.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment

import app.dorsano.R
import app.dorsano.utils.AnalyticUtil

import com.github.appintro.AppIntro2
import com.github.appintro.AppIntroCustomLayoutFragment
import com.github.appintro.AppIntroPageTransformerType

class IntroCompareActivity : AppIntro2() {

    /**
     * Set in onCreate and used by the skip and done handlers.
     */
    private lateinit var analytic: AnalyticUtil

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytic = AnalyticUtil(this)
        // Slides appear in the order they are added.
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_compare_layout_photo))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_compare_layout_comparison))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_compare_layout_vote))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_compare_layout_share))
        setTransformer(
            AppIntroPageTransformerType.Depth
        )
        setIndicatorColor(
            getColor(R.color.colorAccent),
            getColor(R.color.folder_selected_color)
        )
        // Locks the system back button, so the intro can be left only through skip or done.
        setSystemBackButtonLocked(true)
        setBackgroundDrawable(getDrawable(R.color.background))
        // The icons are swapped after super.onCreate, once the base layout holding the next, skip
        // and done buttons exists.
        findViewById<AppCompatImageButton>(R.id.next).setImageResource(R.drawable.ic_arrow_next_layout_transparent)
        findViewById<AppCompatImageButton>(R.id.skip).setImageResource(R.drawable.ic_skip_intro_small)
        findViewById<AppCompatImageButton>(R.id.done).setImageResource(R.drawable.ic_done_intro)
    }

    override fun onSkipPressed(currentFragment: Fragment?) {
        analytic.skipIntroPhotoCompare()
        super.onSkipPressed(currentFragment)
        startChooseBestPhotoActivity()
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        analytic.doneIntroPhotoCompare()
        super.onDonePressed(currentFragment)
        startChooseBestPhotoActivity()
    }
    /**
     * finish removes the intro from the back stack, so back from the comparison screen does not
     * return here.
     */
    private fun startChooseBestPhotoActivity() {
        startActivity(Intent(this, ChooseBestPhotoActivity::class.java))
        finish()
    }

    private fun isBeforeAfterInstalled(): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // maps to false; flags 0 asks for no extra package details.
            packageManager.getPackageInfo(getString(R.string.before_after_package), 0)
            true
        } catch (exception: PackageManager.NameNotFoundException) {
            false
        }
    }

}
