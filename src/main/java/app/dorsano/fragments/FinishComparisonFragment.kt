/*
 * Shows the result of a comparison of photos: the players passed in the arguments fill a grid in
 * which the winner and header rows span the full width. From this grid the user can switch into a
 * selection mode to share or delete photos. onCreate moves the arguments into
 * FinishComparisonViewModel, and onViewCreated observes its players list, rebuilding the adapter
 * and wiring ActionForView on each non-empty emission. The view model's menuState is the state
 * shared by both modes: setupSelectedState and setupReplayState switch it, and the options menu,
 * the home button and the selection title read it. When the tournament count reaches a stored
 * threshold, a dialog asks the user to rate the app or send feedback.
 */
package app.dorsano.fragments

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dorsano.R
import app.dorsano.activities.SpecialPriceActivity
import app.dorsano.adapters.HEADER_TYPE
import app.dorsano.adapters.PlayersGridAdapter
import app.dorsano.adapters.WINNER_TYPE
import app.dorsano.models.ImageItem
import app.dorsano.repositories.ImageRepository
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.repositories.image_tools.ImagePreQTool
import app.dorsano.room.ImagesDatabase
import app.dorsano.utils.AdaptiveDialog
import app.dorsano.utils.AnalyticUtil
import app.dorsano.utils.SharingUtil
import app.dorsano.view.custom_views.SpacesItemDecoration
import app.dorsano.view.custom_views.action_for_view.ActionForView
import app.dorsano.view.custom_views.action_for_view.DELETE_ONLY
import app.dorsano.view.custom_views.action_for_view.DISABLE_ALL
import app.dorsano.view.custom_views.action_for_view.ENABLE_ALL
import app.dorsano.view.custom_views.action_for_view.IActionForListener
import app.dorsano.view.listeners.IPlayerAdapterListener
import app.dorsano.view_models.FinishComparisonViewModel
import app.dorsano.view_models.REPLAY_STATE
import app.dorsano.view_models.SELECTED_STATE
import app.dorsano.voting.tournament.Player
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

/**
 * Argument key for the ArrayList of Player objects.
 */
private const val PLAYERS = "players"

/**
 * Argument key for the winner's rating, stored as a Double and later handed to the adapter as a
 * Float.
 */
private const val WINNER_RATING = "winner_rating"

/**
 * Builds the fragment with its arguments; the keys PLAYERS and WINNER_RATING must match the
 * ones read back in onCreate.
 */
class FinishComparisonFragment : Fragment(),
    IActionForListener,
    IPlayerAdapterListener {

    companion object {
        /**
         * Use this rather than the constructor, so that the rating and players reach onCreate
         * through the arguments bundle, which survives the fragment being recreated.
         */
        @JvmStatic
        fun newInstance(winnerRating: Double, playersList: ArrayList<Player>): FinishComparisonFragment {
            val finishFragment = FinishComparisonFragment()
            val args = Bundle()
            args.putDouble(WINNER_RATING, winnerRating)
            args.putParcelableArrayList(PLAYERS, playersList)
            finishFragment.arguments = args
            return finishFragment
        }
    }

    /**
     * A new adapter is created on every non-empty players emission. Because the field is lateinit,
     * code that may run before the first such emission checks isInitialized, as the empty-list
     * branch and onResume do.
     */
    internal lateinit var adapter: PlayersGridAdapter

    /**
     * Obtained from a ViewModelProvider scoped to this fragment, so it outlives a configuration
     * change of the fragment.
     */
    internal lateinit var viewModel: FinishComparisonViewModel

    /**
     * The value -1 marks that no scroll has been seen yet; the first onScrolled call stores its dy
     * here and later calls compare against it.
     */
    internal var oldDy = -1

    /**
     * Runs before the view exists: it moves the arguments into the view model and styles the
     * action bar, whose title and home button the mode methods change again later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setBackgroundDrawable(
            ColorDrawable(
                resources.getColor(R.color.primaryExtra, null)
            )
        )
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(this).get(FinishComparisonViewModel::class.java)
        arguments?.let {
            viewModel.winnerRating = it.getDouble(WINNER_RATING)
            // postValue delivers the list later on the main thread, where the observer registered
            // in onViewCreated receives it. The cast throws if the key is missing, because
            // getParcelableArrayList then returns null.
            viewModel.playersList.postValue(it.getParcelableArrayList<Player>(PLAYERS) as ArrayList<Player>)
        }
        (activity as AppCompatActivity?)!!.supportActionBar!!.title = getString(R.string.finish)

        // menu state 5: comparison result is shown
        viewModel.menuState.value = REPLAY_STATE

        // The count is raised here, before onViewCreated checks it in showRatingDialogIfNeed, so
        // the check already includes the current tournament; a recreated screen counts it once.
        if (savedInstanceState == null) SharedPreferencesRepository(requireContext()).increaseTournamentCount()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_finish_comparison, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing is wired up if the fragment has no context.
        context?.let { context ->
            (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close)
            showRatingDialogIfNeed()
            val database = ImagesDatabase.getInstance(context)
            val imageRepository = ImageRepository(
                ImagePreQTool(requireActivity().contentResolver),
                database.imageDao()
            )
            // Gives the view model an ImageRepository built from the images database DAO and the
            // activity's content resolver.
            viewModel.start(imageRepository)

            val spanCount = resources.getInteger(R.integer.finish_players_span_count)

            // Fires for each new list while the view is alive. Each non-empty list rebuilds the
            // layout manager, adapter and ActionForView wiring, and then restores whichever mode
            // menuState holds, so a list change during selection ends back in selection mode with
            // a fresh adapter.
            viewModel.playersList.observe(viewLifecycleOwner, { players ->
                if (players.isEmpty()) {
                    requireView().findViewById<FrameLayout>(R.id.errorLayout).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.imagesRecycler).visibility = View.GONE

                    // Leaves selection mode only if an adapter exists, since setupReplayState
                    // dereferences it; an empty first list leaves just the error layout showing.
                    if (this::adapter.isInitialized) {
                        setupReplayState()
                    }
                } else {
                    requireView().findViewById<FrameLayout>(R.id.errorLayout).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.imagesRecycler).visibility = View.VISIBLE

                    val gridLayoutManager = GridLayoutManager(context, spanCount)
                    gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

                        // the winner and header types take the whole row
                        override fun getSpanSize(position: Int): Int {
                            // The winner and header types span the full row; every other type takes one
                            // cell of spanCount.
                            when (adapter.getItemViewType(position)) {
                                WINNER_TYPE -> return spanCount
                                HEADER_TYPE -> return spanCount
                            }

                            return 1
                        }
                    }

                    requireView().findViewById<RecyclerView>(R.id.imagesRecycler).addOnScrollListener(
                        object : RecyclerView.OnScrollListener() {
                            // Compares each dy with the first one stored in oldDy. For example, if
                            // the first dy was 4, a later dy of 12 collapses an expanded
                            // ActionForView by clicking its arrow image, while a dy of 4 or less
                            // leaves it as it is.
                            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                super.onScrolled(recyclerView, dx, dy)
                                if (oldDy == -1) {
                                    oldDy = dy
                                }
                                if (oldDy < dy) {
                                    if (requireView().findViewById<ActionForView>(R.id.actionForView).visibility == View.VISIBLE) {
                                        if (requireView().findViewById<ActionForView>(R.id.actionForView)
                                                .isExpand
                                        ) {
                                            requireView().findViewById<ActionForView>(R.id.actionForView)
                                                .findViewById<ImageView>(R.id.expandArrowImage)
                                                .performClick()
                                        }
                                    }
                                }
                            }
                        })

                    requireView().findViewById<RecyclerView>(R.id.imagesRecycler).layoutManager = gridLayoutManager

                    // Guarded so that repeated emissions don't stack decorations and multiply the
                    // spacing between cells.
                    if (requireView().findViewById<RecyclerView>(R.id.imagesRecycler).itemDecorationCount == 0) {
                        val margin = resources.getDimensionPixelSize(R.dimen.folder_margin)
                        requireView().findViewById<RecyclerView>(R.id.imagesRecycler)
                            .addItemDecoration(
                                SpacesItemDecoration(margin)
                            )
                    }

                    // This fragment is the adapter's IPlayerAdapterListener, so taps and selection
                    // requests from the grid come back to openItem and setSelectState.
                    adapter =
                        PlayersGridAdapter(
                            viewModel.winnerRating.toFloat(),
                            context,
                            players,
                            this
                        )
                    requireView().findViewById<RecyclerView>(R.id.imagesRecycler).adapter =
                        adapter

                    // Copies each player's imageItem into the view model, keeping the players'
                    // order.
                    val images = ArrayList<ImageItem>()
                    for (player in players) {
                        images.add(player.imageItem)
                    }
                    viewModel.imageItems = images


                    // ActionForView reports its button clicks back to this fragment through
                    // IActionForListener and acts on the same adapter as the grid.
                    requireView().findViewById<ActionForView>(R.id.actionForView)
                        .setup(
                            this,
                            adapter,
                            viewModel.ratingList()
                        )

                    // The adapter reports selection changes straight to ActionForView rather than
                    // through this fragment.
                    adapter.playerSelectedListener = requireView().findViewById<ActionForView>(R.id.actionForView)

                    // onCreate sets REPLAY_STATE, so SELECTED_STATE can only be present here if
                    // setupSelectedState ran after that.
                    if (viewModel.menuState.value == SELECTED_STATE) {
                        setupSelectedState()
                    } else {
                        setupReplayState()
                    }
                }
            })

            // The select button enters selection mode; setupSelectedState hides it, and
            // setupReplayState shows it again.
            view.findViewById<View>(R.id.selectButton).setOnClickListener { setupSelectedState() }
        }
    }

    /**
     * Enters selection mode: it shows ActionForView with every action disabled, turns on the
     * adapter's empty checkboxes and shows a close icon as the home button. It also sets
     * menuState, so that onCreateOptionsMenu hides every menu item and the home button cancels the
     * selection.
     */
    internal fun setupSelectedState() {

        requireActivity().invalidateOptionsMenu()
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close)
        requireView().findViewById<ActionForView>(R.id.actionForView).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.selectButton).visibility = View.GONE
        adapter.showEmptyCheckbox = true
        // photos are being selected
        viewModel.menuState.value = SELECTED_STATE
        setTitle(getString(R.string.select_photo))
        for (i in 1..5) {
            requireView().findViewById<ActionForView>(R.id.actionForView).deselectedAll(i)
        }
        requireView().findViewById<ActionForView>(R.id.actionForView).viewState = DISABLE_ALL
        requireView().findViewById<View>(R.id.recyclerMargin).visibility = View.VISIBLE
    }

    /**
     * Leaves selection mode: it clears the adapter's selection and stateMap, hides ActionForView
     * and the bottom margin, and shows the select button. It also hides the home button, so in
     * this mode only the menu's finish item leads off the screen.
     */
    internal fun setupReplayState() {

        requireActivity().invalidateOptionsMenu()
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        requireView().findViewById<View>(R.id.selectButton).visibility = View.VISIBLE
        requireView().findViewById<ActionForView>(R.id.actionForView).visibility = View.GONE
        adapter.showEmptyCheckbox = false
        adapter.deselectAll()
        viewModel.menuState.value = REPLAY_STATE
        setTitle(getString(R.string.comparison_result))
        adapter.stateMap.clear()
        requireView().findViewById<View>(R.id.recyclerMargin).visibility = View.GONE
    }

    /**
     * Asks for confirmation before leaving. Only the positive button pops this destination off the
     * navigation back stack; cancel just closes the dialog.
     */
    private fun finishComparison() {
        val msg = context?.resources?.getString(R.string.want_to_finish)

        // The span colours the whole message with onSurface; the delete and rating dialogs use the
        // same pattern.
        val spannable = SpannableString(msg)

        val foregroundSpan = ForegroundColorSpan(resources.getColor(R.color.onSurface))

        spannable.setSpan(
            foregroundSpan,
            0,
            spannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val alertDialog = AlertDialog.Builder(requireContext(), R.style.AdaptiveDialogTheme)
            .setMessage(spannable)
            .setPositiveButton(R.string.finish) { _, _ -> findNavController().popBackStack() }
            .setNegativeButton(R.string.cancel, null)
            .create()

        AdaptiveDialog()
            .makeAndShow(requireContext(), alertDialog)
    }

    /**
     * Shows the rate-app dialog when isVoting is false and the tournament count equals the stored
     * threshold, then doubles the threshold whichever button is pressed. With a threshold of 3,
     * for example, the dialog appears at the third tournament and next at the sixth.
     */
    private fun showRatingDialogIfNeed() {

        val sharedPreferencesRepository = SharedPreferencesRepository(requireContext())

        val tournamentCount: Int = sharedPreferencesRepository.geTournamentCount()

        val tournamentToShow: Int = sharedPreferencesRepository.getTournamentToShow()

        if (!sharedPreferencesRepository.isVoting() && tournamentCount == tournamentToShow) {
            val alertDialogBuilder = AlertDialog.Builder(requireContext(), R.style.AdaptiveDialogTheme)

            val ratingDialog = layoutInflater.inflate(R.layout.rate_app, null)

            val ratingBar = ratingDialog.findViewById(R.id.rating) as RatingBar
            // Starts at five stars, so the comment field stays hidden until the user lowers the
            // rating.
            ratingBar.rating = 5F

            val editText = ratingDialog.findViewById(R.id.commentEditText) as EditText

            // Ratings below 4 reveal the comment field for feedback.
            ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, rating, _ ->
                if (rating < 4) {
                    editText.visibility = View.VISIBLE
                }
            }

            val msg = context?.resources?.getString(R.string.rate_app)

            val spannable = SpannableString(msg)

            val foregroundSpan = ForegroundColorSpan(resources.getColor(R.color.onSurface))

            spannable.setSpan(
                foregroundSpan,
                0,
                spannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            val alertDialog = alertDialogBuilder.setView(ratingDialog)
                .setTitle(spannable)
                .setPositiveButton(getString(R.string.rate)) { dialog, _ ->
                    if (ratingBar.rating >= 4) {
                        val appPackageName = context?.packageName // getPackageName() from Context or Activity object
                        // Tries the store app's market URI first and falls back to the web page
                        // when no activity can handle that URI.
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$appPackageName")
                                )
                            )
                        } catch (anfe: ActivityNotFoundException) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                                )
                            )
                        }
                    } else {
                        // Adds a new document holding the mark and comment to the feedback
                        // collection; the outcome is only logged.
                        val db = Firebase.firestore

                        val rate = hashMapOf(
                            getString(R.string.mark_key) to ratingBar.rating,
                            getString(R.string.comment_key) to editText.text.toString()
                        )

                        db.collection(getString(R.string.feedback_key))
                            .add(rate)
                            .addOnSuccessListener { Log.d("TAG", "DocumentSnapshot added") }
                            .addOnFailureListener { e -> Log.w("TAG", "Error adding document", e) }
                    }

                    // Recorded after either branch, but only when the positive button is pressed;
                    // pressing Later leaves it unset.
                    sharedPreferencesRepository.setGoogleVoting()
                    dialog.dismiss()
                }
                .setNegativeButton(getString(R.string.later), null)
                .create()

            AdaptiveDialog()
                .makeAndShow(requireContext(), alertDialog)

            if (tournamentCount == tournamentToShow) {
                sharedPreferencesRepository.setTournamentToShow(tournamentToShow * 2)
            }
        }
    }


    /**
     * Every item is visible except in SELECTED_STATE; a null menuState counts as not selected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.finish_menu, menu)

        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.isVisible = !(viewModel.menuState.value != null && viewModel.menuState.value == SELECTED_STATE)
        }
    }

    /**
     * The home button cancels the selection in SELECTED_STATE and otherwise asks to finish. Both
     * handled ids return true to consume the click, and any other id returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (viewModel.menuState.value == null || viewModel.menuState.value != SELECTED_STATE) {
                    finishComparison()
                } else {
                    setupReplayState()
                }
                true
            }
            R.id.finishMenu -> {
                finishComparison()
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Shares whatever the adapter reports as selected at the moment of the click.
     */
    override fun onShareClicked() {
        val sharingUtil = SharingUtil(requireContext())
        sharingUtil.shareImages(adapter.getSelectedImages())
    }

    /**
     * Confirms before deleting. Without write-storage permission it requests the permission
     * instead, and onRequestPermissionsResult finishes the delete, reading the adapter's selection
     * again at that point.
     */
    override fun onDeleteClicked() {
        val msg = context?.resources?.getString(R.string.delete_selected)

        val spannable = SpannableString(msg)

        val foregroundSpan = ForegroundColorSpan(resources.getColor(R.color.onSurface))

        spannable.setSpan(
            foregroundSpan,
            0,
            spannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val alertDialog = AlertDialog.Builder(requireContext(), R.style.AdaptiveDialogTheme)
            .setMessage(spannable)
            .setPositiveButton(R.string.delete) { _, _ ->
                if (checkWriteStoragePermission()) {
                    viewModel.deleteImages(adapter.getSelectedImages())
                } else {
                    requestWriteStoragePermission()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        AdaptiveDialog()
            .makeAndShow(requireContext(), alertDialog)
    }

    private fun checkWriteStoragePermission(): Boolean =
        requireContext().checkSelfPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED


    private fun requestWriteStoragePermission() {
        // The request code must match the check in onRequestPermissionsResult.
        requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), WRITE_STORAGE_REQUEST_CODE
        )

    }

    /**
     * Deletes only when the first result is granted. A denial or an empty result does nothing, and
     * the user has to press delete again.
     */
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == WRITE_STORAGE_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                viewModel.deleteImages(adapter.getSelectedImages())
            }
        }
    }

    override fun selectedCount(count: Int) {
        // 0 selected gives DISABLE_ALL, 1 to 10 gives ENABLE_ALL, and anything else, including above
        // 10, gives DELETE_ONLY.
        if (count == 0) {
            requireView().findViewById<ActionForView>(R.id.actionForView).viewState = DISABLE_ALL
        } else if (1 <= count && 10 >= count) {
            requireView().findViewById<ActionForView>(R.id.actionForView).viewState = ENABLE_ALL
        } else {
            requireView().findViewById<ActionForView>(R.id.actionForView).viewState = DELETE_ONLY
        }
        // The title shows the count over itemCount minus one, so 3 selected in an adapter of 9
        // items reads "3/8"; a count of 0 restores the select-photo title.
        if (viewModel.menuState.value != null && viewModel.menuState.value == SELECTED_STATE) {

            if (count == 0) {
                setTitle(getString(R.string.select_photo))
            } else {
                setTitle(count.toString() + "/" + (adapter.itemCount - 1))
            }
        }
    }

    /**
     * The fragment does not open the image itself; it only sends the broadcast.
     */
    override fun openItem(imageItem: ImageItem) {
        val images: ArrayList<ImageItem> = ArrayList()
        images.add(imageItem)

        // Sends a broadcast with the action "open_image" carrying a one-item list, the selected id
        // and the current sort, to this app only.
        val intent = Intent(OPEN_IMAGE_BROADCAST).setPackage(requireContext().packageName)
        intent.putParcelableArrayListExtra(IMAGES, images)
        intent.putExtra(SELECTED_ID, imageItem.id)
        intent.putExtra(SORT, viewModel.sort)
        requireActivity().sendBroadcast(intent)
    }

    /**
     * Listener entry point that enters selection mode exactly as the select button does.
     */
    override fun setSelectState() {
        setupSelectedState()
    }

    /**
     * Logs the analytics event before opening SpecialPriceActivity.
     */
    override fun onPremiumClicked() {
        AnalyticUtil(requireContext()).clickOnGoPremium()

        startActivity(Intent(requireContext(), SpecialPriceActivity::class.java))
    }

    /**
     * Throws if the activity is not an AppCompatActivity or has no support action bar, as do the
     * other action bar calls in this class.
     */
    private fun setTitle(title: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.title =
            title
    }

    /**
     * Refreshes the adapter when its premium flag no longer matches the stored ad setting. For
     * example, if isPremium is false and isShowAd now returns false, the negation gives true,
     * which differs from false, so refresh runs.
     */
    override fun onResume() {
        super.onResume()

        if (this::adapter.isInitialized) {
            if (adapter.isPremium != SharedPreferencesRepository(requireContext()).isShowAd().not()) {
                adapter.refresh()
            }
        }
    }
}
