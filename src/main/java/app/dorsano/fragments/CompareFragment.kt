/*
 * Runs a series of pairwise image comparisons: onCreate starts the view model with the cached
 * image items, the compare mode and the image DAO. Each non-null Game from currentGame is shown in
 * a new OpenGlCompareFragment placed in R.id.container, which reports the choice back through
 * onCompared. A null game ends the run: it may show an interstitial ad, and the finish screen is
 * shown once. The game observer and an open-image broadcast receiver are attached in onResume and
 * detached in onPause, which also removes the current child; on the next resume the re-added
 * observer gets the current game again, and the child is rebuilt. Back and Up both go through a
 * confirmation dialog.
 */
package app.dorsano.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import app.dorsano.R
import app.dorsano.models.ImageItem
import app.dorsano.repositories.cachedCompareMode
import app.dorsano.repositories.cachedImageItems
import app.dorsano.repositories.cacheComparisonPictures
import app.dorsano.repositories.cacheListener
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.room.ImagesDatabase
import app.dorsano.utils.AdaptiveDialog
import app.dorsano.utils.AnalyticUtil
import app.dorsano.utils.FragmentTransactionUtil
import app.dorsano.utils.InterstitialAdTool
import app.dorsano.view.listeners.IOnBackPressed
import app.dorsano.view.listeners.IOnComparedListener
import app.dorsano.view_models.CompareViewModel
import app.dorsano.voting.tournament.Game

/**
 * Action string the receiver in registerBroadcast filters on; a sender must use this exact value.
 */
const val OPEN_IMAGE_BROADCAST = "open_image"

class CompareFragment : Fragment(), IOnComparedListener, IOnBackPressed {
    private lateinit var viewModel: CompareViewModel
    private lateinit var currentGameObserver: Observer<Game?>
    /**
     * The comparison child now on screen; it is null after onPause until the next game arrives.
     */
    private var fragment: OpenGlCompareFragment? = null
    private lateinit var broadcastReceiver: BroadcastReceiver
    private lateinit var interstitialAd: InterstitialAdTool
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        setHasOptionsMenu(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!
            .setBackgroundDrawable(
                ColorDrawable(
                    resources.getColor(R.color.header_semi_transparent, null)
                )
            )
        val mode = cachedCompareMode
        (activity as AppCompatActivity?)!!.supportActionBar!!
            .setHomeAsUpIndicator(R.drawable.ic_close)
        viewModel = ViewModelProvider(this).get(CompareViewModel::class.java)
        val imageItems = cachedImageItems
        // If the fragment has no context here, the view model is not started and interstitialAd
        // stays uninitialized.
        context?.let {
            viewModel.start(
                imageItems,
                ImagesDatabase.getInstance(it).imageDao(), mode
            )
            (activity as AppCompatActivity?)!!.supportActionBar!!
                .setTitle(getString(R.string.select_better))
            // interstitialAd is lateinit and is set only here, when ads are on, so every later use
            // must check isShowAd first or it throws.
            if (SharedPreferencesRepository(requireContext()).isShowAd()) {
                interstitialAd = InterstitialAdTool(requireContext())
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.compare_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        // The bar's maximum is the total number of games, so currentProgress values fill it
        // proportionally; with a maximum of 10 and progress 4, the bar is 40% full.
        progressBar.max = viewModel.maxGames()
        viewModel.currentProgress.observe(viewLifecycleOwner, object : Observer<Int> {
            override fun onChanged(o: Int?) {
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar.progress = o!!
            }
        })
        // This observer is attached in onResume and removed in onPause. A null game means the
        // comparison is over.
        currentGameObserver = object : Observer<Game?> {
            override fun onChanged(game: Game?) {
                if (game != null) {
                    if (fragment != null) {
                        // The outgoing child loses its listener, so it can no longer report a
                        // result to this screen after it is replaced.
                        fragment!!.listener = null
                    }
                    fragment = null
                    // A fresh child is built for every game, with this fragment as its listener
                    // and the view model's compare mode.
                    fragment = OpenGlCompareFragment.newInstance(
                        game,
                        this@CompareFragment, viewModel.compareMode
                    )
                    FragmentTransactionUtil()
                        .swipeRight(fragment!!, childFragmentManager, R.id.container)
                } else {
                    val repository = SharedPreferencesRepository(requireContext())
                    val voting = repository.isVoting()
                    // The count is the stored value plus one, i.e. the number of the run now
                    // ending. With 2 stored and 3 to show, the count is 3, so no ad is shown
                    // unless voting is on.
                    val tournamentCount = repository.geTournamentCount() + 1
                    val tournamentToShow = repository.getTournamentToShow()
                    // Must match the check in onCreate, since interstitialAd exists only when ads
                    // are on. A null game delivered again after a resume shows no second ad.
                    if (!viewModel.isFinishShowed && SharedPreferencesRepository(requireContext()).isShowAd()) {
                        if (voting || tournamentCount != tournamentToShow) {
                            interstitialAd.show()
                        }
                    }
                    // This is called for every null game; showFinishFragment guards against adding
                    // a second finish screen.
                    showFinishFragment()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Tied to the view's lifecycle owner. Adding the observer again delivers the latest game,
        // and that rebuilds the child removed in onPause.
        viewModel.currentGame.observe(
            viewLifecycleOwner, currentGameObserver
        )
        // A new receiver object is created and registered on every resume; onPause unregisters the
        // one from the last resume.
        registerBroadcast()
    }

    override fun onPause() {
        // This pairs with registerBroadcast in onResume, so it always unregisters the receiver
        // made by the most recent resume.
        requireActivity().unregisterReceiver(broadcastReceiver)
        viewModel.currentGame.removeObserver(currentGameObserver)
        if (fragment != null) {
            // clean is called before the child is removed, and the field is cleared, so the next
            // resume starts from a new child.
            fragment!!.clean()
            childFragmentManager.beginTransaction().remove(fragment!!).commit()
            fragment = null
        }
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up is handled here only while the comparison is running and this is not the first start;
        // otherwise it returns false and leaves the item to other handlers.
        return if (!viewModel.isComparisonFinished && !SharedPreferencesRepository(
                requireContext()
            ).isFirstStart()
        ) {
            back()
            true
        } else {
            false
        }
    }

    /**
     * The back key is always consumed; after the finish screen the dialog offers to finish rather
     * than exit.
     */
    override fun onBackPressed(): Boolean {
        back()
        return true
    }

    // Opens the image screen when an image is sent with the open-image broadcast
    private fun registerBroadcast() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The images and selectedId extras must be present, or the !! calls throw inside
                // the receiver.
                val images = intent.getParcelableArrayListExtra<ImageItem>(IMAGES)
                val selectedId = intent.getStringExtra(SELECTED_ID)
                val sort = intent.getIntExtra(SORT, 0)
                if (images!!.isEmpty()) {
                    return
                }
                // Only the first image of the broadcast list is passed to the image screen.
                val imageItems = arrayOf(images[0])
                val action = CompareFragmentDirections.actionCompareFragmentToImageFragment(
                    imageItems, selectedId!!, sort
                )
                try {
                    findNavController().navigate(action)
                } catch (e: IllegalArgumentException) {
                    println()
                }
            }
        }
        val intentFilter = IntentFilter(OPEN_IMAGE_BROADCAST)
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from within this app reach the
        // receiver.
        ContextCompat.registerReceiver(
            requireActivity(), broadcastReceiver, intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun back() {
        // Once the finish screen has been shown, the message and button change from leaving the
        // comparison to finishing it.
        val message =
            if (viewModel.isFinishShowed) getString(R.string.finish_comparison) else getString(
                R.string.want_to_exit
            )
        val resId = if (viewModel.isFinishShowed) R.string.finish else R.string.exit
        val spannableString = SpannableString(message)
        // The whole message is coloured with onSurface, from index 0 to its length.
        spannableString.setSpan(
            ForegroundColorSpan(
                resources
                    .getColor(R.color.onSurface)
            ), 0, message.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val dialog = AlertDialog.Builder(requireContext(), R.style.AdaptiveDialogTheme)
            .setMessage(spannableString)
            .setPositiveButton(
                resId
            ) { _, _ ->
                val currentProgress = viewModel.currentProgress.value
                // The exit event is logged only when progress has a value, as progress against the
                // total; leaving after 4 of 10 games sends 4.0 and 10.0.
                if (currentProgress != null) {
                    val analyticUtil = AnalyticUtil(requireContext())
                    analyticUtil.exitEvent(currentProgress.toDouble(), viewModel.maxGames().toDouble())
                }
                try {
                    findNavController().popBackStack()
                } catch (e: Exception) {
                    Log.d("sdf", "sdf")
                }
            }.setNegativeButton(R.string.cancel, null).create()
        AdaptiveDialog().makeAndShow(requireContext(), dialog)
    }

    /**
     * Results go straight to the view model; the next game or the finish screen arrives only
     * through the currentGame observer.
     */
    override fun onCompared(game: Game) {
        viewModel.onCompared(game)
    }

    private fun showFinishFragment() {
        // With this set, onOptionsItemSelected no longer opens the exit dialog for Up.
        viewModel.isComparisonFinished = true
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
        if (!viewModel.isFinishShowed) {
            val finishComparisonFragment = FinishComparisonFragment.newInstance(
                viewModel.getChampionRating(), viewModel.getPlayers()
            )
            FragmentTransactionUtil()
                .swipeRight(finishComparisonFragment, childFragmentManager, R.id.container)
            // The flag is set after the transaction, so later null games neither add another
            // finish screen nor show another ad.
            viewModel.isFinishShowed = true
        }
    }

    override fun onStop() {
        super.onStop()
        // This also runs after onPause has already removed the observer; LiveData ignores removing
        // an observer that is not attached.
        viewModel.currentGame.removeObserver(currentGameObserver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // These cleared shared values are reset only when the fragment is really destroyed, since
        // retainInstance keeps it across configuration changes.
        cacheListener = null
        cacheComparisonPictures = null
    }
}
