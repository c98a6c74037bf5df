/*
 * Drives the home screen: a horizontal list of the device's image folders, four looping muted
 * videos that advertise a companion app, and a premium banner whose wording depends on stored
 * account flags. One-time setup runs in onViewCreated: clicks, videos, view model observers, then
 * a storage-permission check that alone starts the device scan. onResume rebuilds every text from
 * SharedPreferencesRepository flags, resets scrolling and may launch a one-time popup activity.
 * The videos follow the lifecycle: resumed in onResume, suspended in onPause, stopped in
 * onDestroy. Advert taps open a Firebase dynamic link, guarded by dynamicLinkClicked so that one
 * link opens per resume.
 */
package app.dorsano.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dorsano.R
import app.dorsano.activities.ActivationPremiumActivity
import app.dorsano.activities.ScreenForOldPremiumActivity
import app.dorsano.activities.SpecialPriceActivity
import app.dorsano.adapters.MainFolderAdapter
import app.dorsano.models.FolderItem
import app.dorsano.repositories.ImageRepository
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.repositories.image_tools.ImagePreQTool
import app.dorsano.room.ImagesDatabase
import app.dorsano.utils.AnalyticUtil
import app.dorsano.view.custom_views.SquareCardView
import app.dorsano.view.listeners.IFolderListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

class MainFragment : Fragment() {
    /**
     * Scoped to this fragment through ViewModelProvider(this), so it outlives view recreation; its
     * sort is loaded from preferences in onCreate, before any view exists.
     */
    private lateinit var viewModel: MainViewModel
    /**
     * Guard for openBeforeAfter: the first advert tap sets it, and only onResume clears it, so
     * repeated taps before the next resume open nothing.
     */
    var dynamicLinkClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        // Without a context, both the stored sort and the options-menu request are skipped.
        context?.let {
            val repo = SharedPreferencesRepository(it)
            viewModel.sort = repo.getGallerySort()
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The permission check runs last. Observers are registered whether or not access is
        // granted, but scanDevice runs only when READ_EXTERNAL_STORAGE is already granted. Without
        // it, the noPermission card keeps its layout visibility and nothing is scanned.
        setupClicks()
        setupVideo()
        initViewModel()
        if (checkReadStoragePermission()) {
            requireView().findViewById<SquareCardView>(R.id.noPermission).visibility = View.GONE
            viewModel.scanDevice()
        }
    }

    private fun setupClicks() {
        requireView().findViewById<View>(R.id.rippleView).setOnClickListener {
            toGallery()
        }

        requireView().findViewById<AppCompatButton>(R.id.showAllButton).setOnClickListener {
            toGallery()
        }
        requireView().findViewById<AppCompatButton>(R.id.crownButton).setOnClickListener {
            AnalyticUtil(requireContext()).clickOnGoPremium()
            startActivity(Intent(requireContext(), SpecialPriceActivity::class.java))
        }
        // One listener instance is shared by the advert layout, the get-app button and all four
        // video cards, so each of these six views leads to openBeforeAfter.
        val openVideoClick = View.OnClickListener {
            openBeforeAfter()
        }
        requireView().findViewById<LinearLayout>(R.id.adLayout).setOnClickListener(openVideoClick)
        requireView().findViewById<AppCompatButton>(R.id.getAppButton).setOnClickListener(
            openVideoClick
        )
        requireView().findViewById<CardView>(R.id.secondVideoCard).setOnClickListener(openVideoClick)
        requireView().findViewById<CardView>(R.id.thirdVideoCard).setOnClickListener(openVideoClick)
        requireView().findViewById<CardView>(R.id.fourthVideoCard).setOnClickListener(openVideoClick)
        requireView().findViewById<CardView>(R.id.firstVideoCard).setOnClickListener(openVideoClick)
    }

    override fun onResume() {
        super.onResume()
        // Re-arms the advert tap guard each time the screen is shown again. The header setup below
        // throws if the host is not an AppCompatActivity with a support action bar.
        dynamicLinkClicked = false
        (activity as AppCompatActivity?)!!.supportActionBar!!.title = getString(
            R.string.app_name
        )
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        // Texts are rebuilt on every resume, so flags changed elsewhere, such as premium status or
        // the out-app flag set by openBeforeAfter, show up when the user returns.
        fillContent()
        putInPositionScrollViews()
        showPopups()
        // Reopens the four videos that onPause suspended.
        requireView().findViewById<VideoView>(R.id.secondVideo)?.resume()
        requireView().findViewById<VideoView>(R.id.thirdVideo)?.resume()
        requireView().findViewById<VideoView>(R.id.fourthVideo)?.resume()
        requireView().findViewById<VideoView>(R.id.firstVideo)?.resume()
    }

    private fun putInPositionScrollViews() {
        // These are posted with a 100 ms delay rather than run directly, so the scroll happens
        // after the content changes made earlier in this resume. Both scroll views are reset on
        // every resume, unless the view is gone by then.
        Handler(Looper.getMainLooper()).postDelayed({
            view
                ?.findViewById<HorizontalScrollView>(R.id.sv)
                ?.let { it.scrollTo(0, it.left) }
        }
            , 100)
        Handler(Looper.getMainLooper()).postDelayed({
            view
                ?.findViewById<ScrollView>(R.id.main_sv)
                ?.let { it.scrollTo(0, it.top) }
        }
            , 100)
    }

    private fun showPopups() {
        val prefsRepo = SharedPreferencesRepository(requireContext())
        // Two one-time screens, chosen by whether the companion app is installed:
        // ScreenForOldPremiumActivity when it is missing, ActivationPremiumActivity when it is
        // present. Within one call at most one of them opens. Each shown flag is written before
        // its activity starts, so each screen opens at most once. A user who installs the app
        // later can still get the second screen once.
        if (prefsRepo.isOldPremium() && !prefsRepo.isShowedOldPremiumGetAppScreen() && !isBeforeAfterInstalled()) {
            prefsRepo.setShowedOldPremiumGetAppScreen(true)
            startActivity(Intent(activity, ScreenForOldPremiumActivity::class.java))
        }
        if (prefsRepo.isOldPremium() && !prefsRepo.isShowedActivatePremiumScreen() && isBeforeAfterInstalled()) {
            prefsRepo.setShowedActivatePremiumScreen(true)
            startActivity(Intent(activity, ActivationPremiumActivity::class.java))
        }

    }

    override fun onPause() {
        super.onPause()
        // suspend releases each video's player while the fragment is paused; onResume reopens
        // them.
        requireView().findViewById<VideoView>(R.id.secondVideo)?.suspend()
        requireView().findViewById<VideoView>(R.id.thirdVideo)?.suspend()
        requireView().findViewById<VideoView>(R.id.fourthVideo)?.suspend()
        requireView().findViewById<VideoView>(R.id.firstVideo)?.suspend()
    }

    override fun onDestroy() {
        // stopPlayback ends playback for good, unlike the resumable suspend in onPause.
        super.onDestroy()
        // The view may already be gone here
        view?.findViewById<VideoView>(R.id.secondVideo)?.stopPlayback()
        view?.findViewById<VideoView>(R.id.thirdVideo)?.stopPlayback()
        view?.findViewById<VideoView>(R.id.fourthVideo)?.stopPlayback()
        view?.findViewById<VideoView>(R.id.firstVideo)?.stopPlayback()
    }

    private fun openBeforeAfter() {
        if (dynamicLinkClicked) {
            return
        }
        dynamicLinkClicked = true
        val prefsRepo = SharedPreferencesRepository(requireContext())
        // With the companion app installed and neither flag set, the tap marks the out-app premium
        // screen as handled. The next fillContent then switches the button and texts from the
        // activate wording to the open-app wording.
        if (isBeforeAfterInstalled() && !prefsRepo.isOutAppHasPremiumScreen() && !prefsRepo.isShowAd()) {
            prefsRepo.setOutAppHasPremiumScreen(true)
        }
        // The same domain string serves as both the deep link and the domain prefix. For
        // old-premium users the old-premium suffix string is appended to the link only, while the
        // prefix stays the bare domain.
        val link = getString(R.string.before_after_dynamic_link_domain)
        val builder = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse(if (prefsRepo.isOldPremium()) link + getString(R.string.before_after_dynamic_link_old_premium_prefix) else link))
            .setDomainUriPrefix(link)
            .setIosParameters(
                DynamicLink.IosParameters.Builder(getString(R.string.before_after_package))
                    .build()
            )
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder(getString(R.string.before_after_package))
                    .build()
            )
            .buildDynamicLink()
        // The long link is assembled locally and opened with ACTION_VIEW, leaving the system to
        // choose the handler.
        val dynamicLinkUri = builder.getUri()
        startActivity(Intent(Intent.ACTION_VIEW, dynamicLinkUri))
    }

    private fun toGallery() {
        // Generated Safe Args direction, reached from both rippleView and showAllButton.
        val action = MainFragmentDirections.actionMainFragmentToGalleryFragment()
        findNavController().navigate(action)
    }

    private fun checkReadStoragePermission(): Boolean {
        // Only checks the permission and never requests it; a false result leaves the scan
        // unstarted for this view.
        return requireContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun fillContent() {
        val prefsRepo = SharedPreferencesRepository(requireContext())
        // isNewPremium is tested first, so a user flagged as both new and old premium gets the
        // new-premium collage. Premium users of either kind get the blue crown and no upgrade
        // button. Everyone else gets the gradient crown and a visible button.
        if (prefsRepo.isNewPremium()) {
            fillContentWithPremium()
            fillVideoCollage()
        } else if (prefsRepo.isOldPremium()) {
            fillContentWithPremium()
            fillVideoCollageOldPremium()
        } else {
            fillContentWithoutPremium()
            fillVideoCollage()
        }
        // Runs after the branch above and overwrites part of it. With the companion app installed,
        // the offer notice is hidden, even right after fillVideoCollageOldPremium showed it. The
        // button, header and description texts then depend on the out-app and ad flags.
        if (isBeforeAfterInstalled()) {
            requireView().findViewById<AppCompatTextView>(R.id.theOfferIsValid).visibility =
                View.GONE
            if (!prefsRepo.isOutAppHasPremiumScreen() && !prefsRepo.isShowAd()) {
                requireView().findViewById<AppCompatButton>(R.id.getAppButton).text =
                    resources.getText(R.string.activate_premium)
                requireView().findViewById<AppCompatTextView>(R.id.headerVideoCollage).text =
                    resources.getText(R.string.have_activated)
                requireView().findViewById<AppCompatTextView>(R.id.videoDescriptionText).text =
                    resources.getText(R.string.activate_account_app)
            } else {
                requireView().findViewById<AppCompatButton>(R.id.getAppButton).text =
                    resources.getText(R.string.open_app)
                requireView().findViewById<AppCompatTextView>(R.id.headerVideoCollage).text =
                    resources.getText(R.string.video_header)
                requireView().findViewById<AppCompatTextView>(R.id.videoDescriptionText).text =
                    resources.getText(R.string.video_description)
            }
        }
    }

    private fun fillContentWithoutPremium() {
        requireView().findViewById<AppCompatTextView>(R.id.accountStatus).text =
            resources.getText(R.string.disable_ads)
        requireView().findViewById<AppCompatImageView>(R.id.crown)
            .setImageResource(R.drawable.ic_gradient_crown)
        requireView().findViewById<AppCompatTextView>(R.id.crownText).text =
            resources.getText(R.string.app_with_no_more_ads_main)
        requireView().findViewById<AppCompatButton>(R.id.crownButton).visibility = View.VISIBLE
    }

    private fun fillContentWithPremium() {
        requireView().findViewById<AppCompatTextView>(R.id.accountStatus).text =
            resources.getText(R.string.disable_ads_prem)
        requireView().findViewById<AppCompatImageView>(R.id.crown)
            .setImageResource(R.drawable.ic_blue_crown)
        requireView().findViewById<AppCompatTextView>(R.id.crownText).text =
            resources.getText(R.string.app_with_no_more_ads_prem)
        requireView().findViewById<AppCompatButton>(R.id.crownButton).visibility = View.GONE
    }

    /**
     * Standard collage wording for new-premium and non-premium users; the offer notice is hidden
     * here.
     */
    private fun fillVideoCollage() {
        requireView().findViewById<AppCompatTextView>(R.id.headerVideoCollage).text =
            resources.getText(R.string.video_header)
        requireView().findViewById<AppCompatTextView>(R.id.videoDescriptionText).text =
            resources.getText(R.string.video_description)
        requireView().findViewById<AppCompatTextView>(R.id.theOfferIsValid).visibility = View.GONE
        requireView().findViewById<AppCompatButton>(R.id.getAppButton).text =
            resources.getText(R.string.get_the_app)
    }

    private fun fillVideoCollageOldPremium() {
        requireView().findViewById<AppCompatTextView>(R.id.headerVideoCollage).text =
            resources.getText(R.string.video_header_prem_old)
        // The description is three colored parts joined in order, and the first two carry a
        // trailing space. With parts "A", "B" and "C" the view shows "A B C": the middle part is
        // in the secondary color, the others in blackText. Each span covers its whole part,
        // trailing space included.
        val part1 = SpannableString(
            resources.getString(R.string.video_description_prem_old1) + " "
        )
        part1.setSpan(
            ForegroundColorSpan(
                ResourcesCompat.getColor(
                    resources,
                    R.color.blackText,
                    null
                )
            ), 0, part1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val part2 = SpannableString(
            resources.getString(R.string.video_description_prem_old2) + " "
        )
        part2.setSpan(
            ForegroundColorSpan(
                ResourcesCompat.getColor(
                    resources,
                    R.color.secondary,
                    null
                )
            ), 0, part2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val part3 = SpannableString(resources.getString(R.string.video_description_prem_old3))
        part3.setSpan(
            ForegroundColorSpan(
                ResourcesCompat.getColor(
                    resources,
                    R.color.blackText,
                    null
                )
            ), 0, part3.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The first part replaces any earlier text and the other two are appended, so running this
        // on every resume does not pile up text.
        requireView().findViewById<AppCompatTextView>(R.id.videoDescriptionText)
            .text = part1
        requireView().findViewById<AppCompatTextView>(R.id.videoDescriptionText)
            .append(part2)
        requireView().findViewById<AppCompatTextView>(R.id.videoDescriptionText)
            .append(part3)
        requireView().findViewById<AppCompatTextView>(R.id.theOfferIsValid).visibility =
            View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.getAppButton).text =
            resources.getText(R.string.get_the_app_prem_old)
    }

    private fun initViewModel() {
        // Without a context nothing is observed and the view model is not started from here.
        context?.let {
            val db = ImagesDatabase.getInstance(it)
            val imageTool = ImagePreQTool(requireActivity().contentResolver)
            val imagesRepo = ImageRepository(imageTool, db.imageDao())
            // allFolderName is assigned before start is called.
            viewModel.allFolderName = getString(R.string.all)
            viewModel.start(imagesRepo)
            // Observed with viewLifecycleOwner, so the observer goes away with the view. An empty
            // list leaves the recycler as it was. Each non-empty list replaces both the recycler's
            // layout manager and its adapter.
            viewModel.folderItems.observe(viewLifecycleOwner, Observer {
                if (it.isNotEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.photosRecycler).layoutManager =
                        LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
                    requireView().findViewById<RecyclerView>(R.id.photosRecycler).adapter =
                        MainFolderAdapter(requireContext(), it, object : IFolderListener {
                            override fun onFolderClicked(folder: FolderItem) {
                                // Any exception from building the direction or navigating is
                                // logged and swallowed, so a failed folder tap leaves the user on
                                // this screen.
                                try {
                                    val action = MainFragmentDirections
                                        .actionMainFragmentToFolderFragment(folder.path, folder.isAll)
                                    findNavController().navigate(action)
                                } catch (e: Exception) {
                                    Log.e("sdf", "folder not opened", e)
                                }
                            }

                            override fun onPremiumClicked() {
                                println()
                            }
                        })
                }
            })
            // Each menuState emission only asks the activity to rebuild its options menu; the
            // value itself is not read here.
            viewModel.menuState.observe(viewLifecycleOwner, Observer {
                requireActivity().invalidateOptionsMenu()
            })
        }
    }

    private fun setupVideo() {
        // Runs once per view creation; onResume, onPause and onDestroy later reach the same four
        // views by id.
        fillVideo(R.raw.two, requireView().findViewById(R.id.secondVideo))
        fillVideo(R.raw.three, requireView().findViewById(R.id.thirdVideo))
        fillVideo(R.raw.four, requireView().findViewById(R.id.fourthVideo))
        fillVideo(R.raw.one, requireView().findViewById(R.id.firstVideo))
    }

    private fun fillVideo(path: Int, videoView: VideoView) {
        // The raw resource id is appended as its decimal value after the package name, giving an
        // android.resource URI that VideoView can open.
        val uri = Uri.parse(
            "android.resource://" + requireActivity().packageName
                .toString() + "/"
                    + path
        )

        videoView.setVideoURI(uri)
        // Looping and silence are applied once the player is prepared. start is requested right
        // away, and VideoView begins playback when preparation finishes.
        videoView.setOnPreparedListener {
            it?.isLooping = true
            it?.setVolume(0f, 0f)
        }
        videoView.start()
    }

    private fun isBeforeAfterInstalled(): Boolean {
        // getPackageInfo throws NameNotFoundException when no package of that name is installed,
        // and only its success matters here. The check is repeated in fillContent, showPopups and
        // every advert tap, so installing or removing the app takes effect on the next resume or
        // tap.
        return try {
            requireActivity().packageManager
                .getPackageInfo(getString(R.string.before_after_package), 0);
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
