/*
 * Shows a promo screen with four muted, looping videos and a colored description, and offers a
 * link to the before-after app. The videos are prepared in onStart, resumed in onResume, suspended
 * in onPause and stopped in onDestroy. The get-app button builds a Firebase Dynamic Link whose
 * path depends on the stored old-premium flag, opens it with a view intent and closes the screen.
 * The other button only closes the screen.
 */
package app.dorsano.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import app.dorsano.R
import app.dorsano.repositories.SharedPreferencesRepository

import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

import kotlinx.android.synthetic.main.activity_screen_for_old_premium.*

class ScreenForOldPremiumActivity : AppCompatActivity() {

    // Set on the first get-app tap so that later taps do nothing until onResume clears it again.
    var dynamicLinkClicked = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen_for_old_premium)
    }

    override fun onStart() {
        // Runs on every start, so coming back from another app sets the video URIs and listeners
        // again before onResume resumes the players.
        setupVideo()
        setupClicks()
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        fillContent()
        dynamicLinkClicked = false
        // The scroll is posted to the main looper with a 100 ms delay, so it runs after onResume
        // has returned rather than inside it.
        Handler(Looper.getMainLooper()).postDelayed({
            sv.scrollTo(0, sv.left)
        }, 100)
        secondVideo.resume()
        thirdVideo.resume()
        fourthVideo.resume()
        firstVideo.resume()
    }

    override fun onPause() {
        super.onPause()
        // Suspending releases each player while the screen is paused, and the resume calls in
        // onResume prepare them again.
        secondVideo.suspend()
        thirdVideo.suspend()
        fourthVideo.suspend()
        firstVideo.suspend()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each player is stopped and released as the activity is destroyed.
        secondVideo?.stopPlayback()
        thirdVideo?.stopPlayback()
        fourthVideo?.stopPlayback()
        firstVideo?.stopPlayback()
    }

    private fun fillContent() {
        // The first two parts end with a space so the three parts stay apart when joined. The
        // middle part uses the secondary color and the outer parts use blackText.
        val description1 = "${resources.getString(R.string.video_description_prem_old1)} "
        val span1 = SpannableString(description1)
        val color1 = ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.blackText, null))
        span1.setSpan(color1, 0, description1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val description2 = "${resources.getString(R.string.video_description_prem_old2)} "
        val span2 = SpannableString(description2)
        val color2 = ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.secondary, null))
        span2.setSpan(color2, 0, description2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val description3 = resources.getString(R.string.video_description_prem_old3)
        val span3 = SpannableString(description3)
        val color3 = ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.blackText, null))
        span3.setSpan(color3, 0, description3.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // setText replaces any earlier text before the appends, so calling this on every onResume
        // does not stack copies of the description.
        videoDescriptionText.setText(span1)
        videoDescriptionText.append(span2)
        videoDescriptionText.append(span3)
        // The offer line starts on a new line and gets no color span. getText keeps any styling
        // defined in the string resource.
        videoDescriptionText.append("\n" + resources.getText(R.string.the_offer_is_valid))
    }

    private fun setupVideo() {
        fillVideo(R.raw.two, secondVideo)
        fillVideo(R.raw.three, thirdVideo)
        fillVideo(R.raw.four, fourthVideo)
        fillVideo(R.raw.one, firstVideo)
    }

    private fun fillVideo(path: Int, videoView: VideoView) {
        val videoPath = "android.resource://$packageName/"
        videoView.setVideoURI(Uri.parse(videoPath + path))
        // Once prepared, each video loops with both channels at volume 0. start is called at once,
        // and playback begins when preparation finishes.
        videoView.setOnPreparedListener { mp ->
            mp?.isLooping = true
            mp?.setVolume(0f, 0f)
        }
        videoView.start()
    }

    private fun setupClicks() {
        latelyButton.setOnClickListener {
            finish()
        }
        getAppButton.setOnClickListener {
            if(!dynamicLinkClicked) {
                dynamicLinkClicked = true
                val baDomain = getString(R.string.before_after_dynamic_link_domain)
                // Old-premium users get the domain followed by the old-premium prefix as the deep
                // link. Everyone else gets the bare domain, which is also used as the URI prefix
                // below.
                val linkString = if (SharedPreferencesRepository(this).isOldPremium())
                    "$baDomain${getString(R.string.before_after_dynamic_link_old_premium_prefix)}"
                else
                    baDomain
                // buildDynamicLink assembles a long link locally from these parts. Its iOS and
                // Android parameters both use the before_after_package id.
                val dynamicLink = FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse(linkString))
                    .setDomainUriPrefix(baDomain)
                    .setIosParameters(
                        DynamicLink.IosParameters.Builder(getString(R.string.before_after_package))
                            .build()
                    )
                    .setAndroidParameters(
                        DynamicLink.AndroidParameters.Builder(getString(R.string.before_after_package))
                            .build()
                    )
                    .buildDynamicLink()
                val uri: Uri = dynamicLink.uri
                startActivity(
                    Intent(Intent.ACTION_VIEW, uri)
                )
                // The screen closes right after handing the link to the app that handles the view
                // intent.
                finish()
            }
        }
    }
}
