/*
 * Shows a promotion for a separate app and, when the user accepts, builds a Firebase Dynamic Link
 * for that app's package, opens it with an ACTION_VIEW intent and closes itself. The two-colour
 * text is rebuilt on every resume. Click handlers are attached on every start. A flag set on the
 * first accepted tap and cleared in onResume lets each visit launch the link only once. Before the
 * link opens, a shared-preferences flag may be set, depending on whether the other app is
 * installed.
 */
package app.dorsano.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import app.dorsano.R
import app.dorsano.repositories.SharedPreferencesRepository
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import java.util.Locale

class ActivationPremiumActivity : AppCompatActivity() {
    /**
     * Set on the first accepted tap of the get-app button and reset in onResume, so returning to
     * the screen allows one more launch.
     */
    var dynamicLinkClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_premium)
    }

    override fun onStart() {
        super.onStart()
        setupClicks()
    }

    override fun onResume() {
        super.onResume()
        fillContent()
        dynamicLinkClicked = false
    }

    private fun fillContent() {
        // The trailing space separates this phrase from the appended description, and the black
        // span covers the whole string, space included, from 0 to its length.
        val premiumTextSpannable = SpannableString(
            resources.getString(R.string.before_after_video) + " "
        )
            .also {
                it.setSpan(
                    ForegroundColorSpan(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.blackText,
                            null
                        )
                    ),
                    0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        // Uppercased with the device's default locale, so the casing follows that locale's rules.
        val videoDescription = resources.getString(
            R.string.video_description_prem_old2
        ).uppercase(Locale.getDefault())
        val videoDescriptionSpannable = SpannableString(videoDescription)
            .also {
                it.setSpan(
                    ForegroundColorSpan(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.secondary,
                            null
                        )
                    ),
                    0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        // The black phrase is set first and the coloured description appended after it, so both
        // spans live in one styled text; swapping these calls swaps the order shown.
        findViewById<AppCompatTextView>(R.id.premiumSubscription).text = premiumTextSpannable
        findViewById<AppCompatTextView>(R.id.premiumSubscription).append(
            videoDescriptionSpannable
        )
    }

    private fun setupClicks() {
        findViewById<AppCompatButton>(R.id.latelyButton).setOnClickListener {
            finish()
        }
        findViewById<AppCompatButton>(R.id.getAppButton).setOnClickListener {
            if (!dynamicLinkClicked) {
                dynamicLinkClicked = true
                val sharedPreferencesRepository = SharedPreferencesRepository(
                    this@ActivationPremiumActivity
                )
                // The flag is written only when the other app is installed and neither this flag
                // nor the show-ad preference is already true.
                if (isBeforeAfterInstalled()) {
                    if (!sharedPreferencesRepository.isOutAppHasPremiumScreen() &&
                        !sharedPreferencesRepository.isShowAd()
                    ) {
                        sharedPreferencesRepository.setOutAppHasPremiumScreen(true)
                    }
                }
                val domainUriPrefix = this.getString(R.string.before_after_dynamic_link_domain)
                // Old-premium users get an extra prefix appended to the domain, so their link
                // differs from the plain domain link; the domain prefix passed to the builder is
                // the same either way.
                val linkPrefix = if (SharedPreferencesRepository(this@ActivationPremiumActivity)
                        .isOldPremium()
                ) {
                    domainUriPrefix + this.getString(R.string.before_after_dynamic_link_old_premium_prefix)
                } else {
                    domainUriPrefix
                }
                val link = Uri.parse(linkPrefix)
                // The iOS and Android parameters take the same package string, so both platforms
                // target that one identifier.
                val dynamicLink = FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(link)
                    .setDomainUriPrefix(domainUriPrefix)
                    .setIosParameters(
                        DynamicLink.IosParameters.Builder(
                            this.getString(R.string.before_after_package)
                        ).build()
                    )
                    .setAndroidParameters(
                        DynamicLink.AndroidParameters.Builder(
                            this.getString(R.string.before_after_package)
                        ).build()
                    )
                    .buildDynamicLink()
                val dynamicLinkUri: Uri = dynamicLink.uri
                val intent = Intent(Intent.ACTION_VIEW, dynamicLinkUri)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Asks the PackageManager for the package's info, with no extra flags; a NameNotFoundException
     * means the package is not installed.
     */
    private fun isBeforeAfterInstalled(): Boolean {
        return try {
            packageManager.getPackageInfo(this.getString(R.string.before_after_package), 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
