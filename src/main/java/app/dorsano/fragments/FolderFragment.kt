/*
 * Shows the images of one folder, or of the all-images view, in a grid split by date, rate and
 * emoji headers, and lets the user select images to delete, share or compare. FolderViewModel
 * holds the shared state. Its galleryItems feed the recycler, and its menuState decides which
 * toolbar items show and how the action button behaves. Its isInForeground flag blocks menu and
 * image taps while a dialog or sheet is open. The listener callbacks addDelete, addChallenge,
 * beginMenu and noMenu set menuState, and its observer invalidates the options menu.
 * onCreateOptionsMenu then rebuilds the items and calls configureActionButton. Receivers
 * registered in onResume and removed in onPause let broadcasts press the action button. A
 * comparison is handed on through cachedCompareMode and cachedImageItems just before navigating.
 */
package app.dorsano.fragments

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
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
import android.widget.Button
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.forEachIndexed
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager

import app.dorsano.R
import app.dorsano.activities.SpecialPriceActivity
import app.dorsano.adapters.DATE_ITEM_TYPE
import app.dorsano.adapters.DateRateAdapter
import app.dorsano.adapters.EMOJI_ITEM_TYPE
import app.dorsano.adapters.IMAGE_ITEM_TYPE
import app.dorsano.adapters.RATE_ITEM_TYPE
import app.dorsano.models.CompareMode
import app.dorsano.models.GalleryItem
import app.dorsano.models.ImageItem
import app.dorsano.repositories.ImageRepository
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.repositories.image_tools.ImagePreQTool
import app.dorsano.repositories.cachedCompareMode
import app.dorsano.repositories.cachedImageItems
import app.dorsano.room.ImagesDatabase
import app.dorsano.utils.AdaptiveDialog
import app.dorsano.utils.AnalyticUtil
import app.dorsano.utils.SharingUtil
import app.dorsano.view.custom_views.SortSheet
import app.dorsano.view.custom_views.SpacesItemDecoration
import app.dorsano.view.custom_views.action_button.ActionButton
import app.dorsano.view.custom_views.action_button.BEGIN_STATE
import app.dorsano.view.custom_views.action_button.COMPARE_STATE
import app.dorsano.view.custom_views.action_button.IActionButtonListener
import app.dorsano.view.custom_views.fast_scroll.FastScrollRecyclerView
import app.dorsano.view.listeners.ICheckListener
import app.dorsano.view.listeners.ICompareSystemListener
import app.dorsano.view.listeners.IImageListener
import app.dorsano.view.listeners.ISortListener
import app.dorsano.view.listeners.ITitleListener
import app.dorsano.view_models.BEGIN_MENU_STATE
import app.dorsano.view_models.CHALLENGE_MENU_STATE
import app.dorsano.view_models.DEL_MENU_STATE
import app.dorsano.view_models.FolderViewModel
import app.dorsano.view_models.NO_MENU_STATE

import com.google.android.material.snackbar.Snackbar

/**
 * Action received while the fragment is resumed; an intent with it makes compareBroadcastReceiver
 * click the action button.
 */
const val CLICK_COMPARE_BROADCAST = "click_compare"

/**
 * Action this fragment sends from showCompareTutorial; no receiver for it is registered here.
 */
const val PUSH_COMPARE_BROADCAST = "push_compare"

/**
 * Action received while resumed; it clicks the action button and reveals the pick-photo tutorial
 * text.
 */
const val PUSH_BEGIN_BROADCAST = "push_begin"

/**
 * Implements the listener interfaces so the adapter, action button, sort sheet, compare dialog and
 * parent back stack can call back into this fragment.
 */
class FolderFragment : BackFragment(), ICheckListener,
    IImageListener, ITitleListener, IActionButtonListener,
    ISortListener, FragmentManager.OnBackStackChangedListener, ICompareSystemListener {
    /**
     * Scoped to this fragment through ViewModelProvider(this), so sort, saved scroll state and
     * menuState outlive the view and configuration changes.
     */
    private lateinit var viewModel: FolderViewModel
    /**
     * Kept so onPause can store its scroll state in the view model; it stays null until the first
     * non-empty list reaches initRecycler.
     */
    private var dateRateLayoutManager: GridLayoutManager? = null
    /**
     * Assigned only in initRecycler, so onCreateOptionsMenu, configureActionButton and onResume
     * check isInitialized before using it; the other handlers assume a list has already loaded.
     */
    private lateinit var adapter: DateRateAdapter
    /**
     * Held so onPause can dismiss it and systemSelected can drop it once a mode is chosen.
     */
    private var compareDialog: CompareSystemDialogFragment? = null
    /**
     * Both receivers are rebuilt on every onResume and unregistered in onPause, so they act only
     * while the fragment is resumed.
     */
    private lateinit var beginBroadcastReceiver: BroadcastReceiver
    private lateinit var compareBroadcastReceiver: BroadcastReceiver
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(this).get(FolderViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.folder_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity).supportActionBar!!.title = viewModel.getFolder()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViewModel observes with viewLifecycleOwner, so it has to run here, after the view
        // exists, and not in onCreate.
        initViewModel()
        requireView().findViewById<ActionButton>(R.id.actionButton).setup(this)
        // Paired with the removal in onDestroyView, so a destroyed view never receives back stack
        // callbacks.
        parentFragmentManager.addOnBackStackChangedListener(this)
        requireView().findViewById<Button>(R.id.toGalleryButton).setOnClickListener { findNavController().popBackStack() }
    }

    override fun onDestroyView() {
        // Inside run, adapter and layoutManager are the RecyclerView's properties, not the
        // fragment's adapter field. Clearing them detaches both from the old view, and the field
        // keeps its value.
        requireView().findViewById<FastScrollRecyclerView>(R.id.imagesRecycler)?.run {
            adapter = null
            layoutManager = null
        }
        parentFragmentManager.removeOnBackStackChangedListener(this)
        super.onDestroyView()
    }

    /**
     * Runs on every invalidateOptionsMenu. Visibility is set per menu state first, then select-all
     * and deselect-all are overridden, and the action button is synced last.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.folder_menu, menu)
        when(viewModel.menuState.value) {
            NO_MENU_STATE -> {
                // In NO_MENU_STATE everything except delete and share is shown. selectAll is
                // hidden on first start, and adMenu follows isShowAd.
                menu.forEachIndexed { _, item ->
                    item.isVisible = item.itemId != R.id.deleteMenu && item.itemId != R.id.shareMenu
                    if (item.itemId == R.id.selectAll)
                        item.isVisible = !SharedPreferencesRepository(requireContext()).isFirstStart()
                    if (item.itemId == R.id.adMenu)
                        item.isVisible = SharedPreferencesRepository(requireContext()).isShowAd()
                }
                (activity as AppCompatActivity).supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
            }
            // The selection state for deleting shows delete and share and hides sort.
            DEL_MENU_STATE -> {
                menu.forEachIndexed { _, item ->
                    if (item.itemId == R.id.deleteMenu) item.isVisible = true
                    if (item.itemId == R.id.shareMenu) item.isVisible = true
                    if (item.itemId == R.id.sortMenu) item.isVisible = false
                    if (item.itemId == R.id.adMenu)
                        item.isVisible = SharedPreferencesRepository(requireContext()).isShowAd()
                    if (item.itemId == R.id.selectAll && SharedPreferencesRepository(requireContext()).isFirstStart())
                        item.isVisible = false
                }
                (activity as AppCompatActivity).supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close)
            }
            CHALLENGE_MENU_STATE -> {
                menu.forEachIndexed { _, item ->
                    if (item.itemId == R.id.deleteMenu) item.isVisible = true
                    // Share is offered only up to 10 selected images: 10 shows it, 11 hides it.
                    if (item.itemId == R.id.shareMenu) item.isVisible = adapter.getSelectedImages().size <= 10
                    if (item.itemId == R.id.sortMenu) item.isVisible = false
                    if (item.itemId == R.id.adMenu)
                        item.isVisible = SharedPreferencesRepository(requireContext()).isShowAd()
                    if (item.itemId == R.id.selectAll && SharedPreferencesRepository(requireContext()).isFirstStart())
                        item.isVisible = false
                }
                (activity as AppCompatActivity).supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close)
            }
            // In BEGIN_MENU_STATE nothing can be acted on yet, so delete, share and sort are all
            // hidden.
            BEGIN_MENU_STATE -> {
                menu.forEachIndexed { _, item ->
                    if (item.itemId == R.id.deleteMenu || item.itemId == R.id.shareMenu || item.itemId == R.id.sortMenu)
                        item.isVisible = false
                    if (item.itemId == R.id.adMenu)
                        item.isVisible = SharedPreferencesRepository(requireContext()).isShowAd()
                    if (item.itemId == R.id.selectAll && SharedPreferencesRepository(requireContext()).isFirstStart())
                        item.isVisible = false
                }
                (activity as AppCompatActivity).supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close)
            }
        }

        // The select/deselect pair matters only while selecting and once the adapter exists. With
        // every item selected only deselectAll shows, and otherwise only selectAll shows.
        if (this::adapter.isInitialized && viewModel.menuState.value != NO_MENU_STATE) {
            when {
                adapter.isEveryItemSelected() -> {
                    menu.forEachIndexed { _, item ->
                        if (item.itemId == R.id.selectAll)
                            item.isVisible = false
                        if (item.itemId == R.id.deselectAll)
                            item.isVisible = true

                    }
                }
                else -> {
                    menu.forEachIndexed { _, item ->
                        if (item.itemId == R.id.selectAll)
                            item.isVisible = true
                        if (item.itemId == R.id.deselectAll)
                            item.isVisible = false
                        // Applied after the generic true so that on first start selectAll is
                        // hidden again.
                        if (item.itemId == R.id.selectAll)
                            item.isVisible = !SharedPreferencesRepository(requireContext()).isFirstStart()
                    }
                }
            }
        } else {
            // In NO_MENU_STATE, or before any list has loaded, both selection items are hidden.
            menu.forEachIndexed { _, item ->
                if (item.itemId == R.id.selectAll)
                    item.isVisible = false
                if (item.itemId == R.id.deselectAll)
                    item.isVisible = false
            }
        }
        // Called last so the action button matches the state the menu was just built for.
        configureActionButton()
    }

    /**
     * Returns early until the adapter exists. In NO_MENU_STATE a visible button switches from
     * compare back to begin. A hidden button slides up in BEGIN_STATE unless the error layout is
     * showing, in which case it stays gone. DEL and BEGIN states slide the button down, reset it
     * to BEGIN_STATE and show checkboxes. CHALLENGE switches to COMPARE_STATE and slides up only
     * when coming from BEGIN_STATE, so repeated menu rebuilds do not animate it again.
     */
    private fun configureActionButton() {
        if (requireView().findViewById<ActionButton>(R.id.actionButton) == null || !this::adapter.isInitialized) {
            return
        }
        when (viewModel.menuState.value) {
            NO_MENU_STATE -> {
                if (requireView().findViewById<ActionButton>(R.id.actionButton).isOnTheScreen) {
                    if (requireView().findViewById<ActionButton>(R.id.actionButton).state == COMPARE_STATE)
                        requireView().findViewById<ActionButton>(R.id.actionButton).changeCompareToBegin()
                } else {
                    if (requireView().findViewById<FrameLayout>(R.id.errorLayout).visibility != View.VISIBLE) {
                        requireView().findViewById<ActionButton>(R.id.actionButton).state = BEGIN_STATE
                        requireView().findViewById<ActionButton>(R.id.actionButton).slideUp()
                    } else {
                        requireView().findViewById<ActionButton>(R.id.actionButton).visibility = View.GONE
                        requireView().findViewById<ActionButton>(R.id.actionButton).slideDown()
                    }
                }
                adapter.showAllCheckBoxes(false)
            }
            DEL_MENU_STATE -> {
                if (requireView().findViewById<ActionButton>(R.id.actionButton).isOnTheScreen)
                    requireView().findViewById<ActionButton>(R.id.actionButton).slideDown()
                requireView().findViewById<ActionButton>(R.id.actionButton).state = BEGIN_STATE
                adapter.showAllCheckBoxes(true)
            }
            BEGIN_MENU_STATE -> {
                adapter.showAllCheckBoxes(true)
                requireView().findViewById<ActionButton>(R.id.actionButton).state = BEGIN_STATE
                if (requireView().findViewById<ActionButton>(R.id.actionButton).isOnTheScreen)
                    requireView().findViewById<ActionButton>(R.id.actionButton).slideDown()
            }
            CHALLENGE_MENU_STATE -> {
                adapter.showAllCheckBoxes(true)
                if (requireView().findViewById<ActionButton>(R.id.actionButton).state == BEGIN_STATE) {
                    requireView().findViewById<ActionButton>(R.id.actionButton).slideUp()
                    requireView().findViewById<ActionButton>(R.id.actionButton).state = COMPARE_STATE
                }
            }
        }
    }


    /**
     * A false isInForeground means a dialog, sheet or share is in progress. Returning false leaves
     * the tap unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (!viewModel.isInForeground) {
            return false
        }
        when (item.itemId) {
            R.id.selectAll -> adapter.selectAll()
            R.id.deselectAll -> adapter.deselectAll()
            R.id.adMenu -> showAdDialog()
            R.id.shareMenu -> {
                // Cleared before sharing; onResume sets it back to true when the user returns.
                viewModel.isInForeground = false
                // If the fragment has no context, the method returns false without sharing.
                SharingUtil(context ?: return false).shareImages(adapter.getSelectedImages())
            }
            R.id.deleteMenu -> {
                // The dismiss listener below sets this back to true after delete, cancel or an
                // outside tap.
                viewModel.isInForeground = false
                val dialog = AlertDialog.Builder(requireContext(), R.style.AdaptiveDialogTheme)
                        .setMessage(SpannableString(context?.resources?.getString(R.string.delete_selected)).apply {
                            // The span paints the whole message, from 0 to its length, in the
                            // onSurface color.
                            setSpan(
                                ForegroundColorSpan(resources.getColor(R.color.onSurface)),
                                0,
                                length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        })
                        .setPositiveButton(R.string.delete) { _, _ ->
                            if (checkWriteStoragePermission()) {
                                deleteSelectedImages()
                            } else {
                                // Without permission, deletion moves to
                                // onRequestPermissionsResult, which deletes only if the first
                                // result is granted. A denial leaves the selection as it was.
                                requestWriteStoragePermission()
                            }
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .setOnDismissListener {
                            viewModel.isInForeground = true
                        }.create()
                AdaptiveDialog().makeAndShow(context = requireContext(), alertDialog = dialog)
            }
            R.id.sortMenu -> showSortSheet()
            // Home leaves the screen only in NO_MENU_STATE. In the selection states, where the
            // icon was set to a close mark, it calls showAllCheckBoxes(false) instead.
            android.R.id.home -> {
                if (viewModel.menuState.value == NO_MENU_STATE) {
                    findNavController().popBackStack()
                } else {
                    adapter.showAllCheckBoxes(false)
                }
            }
            else -> return false
        }
        // True tells the framework the item was handled.
        return true
    }

    private fun showAdDialog() {
        AnalyticUtil(requireContext()).clickOnShowAd()
        startActivity(Intent(requireContext(), SpecialPriceActivity::class.java))
    }

    private fun checkWriteStoragePermission(): Boolean {
        // Context.checkSelfPermission needs API 23 or later.
        return requireContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestWriteStoragePermission() {
        // The request code must match the check in onRequestPermissionsResult.
        requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            WRITE_STORAGE_REQUEST_CODE
        )
    }

    private fun showSortSheet() {
        viewModel.isInForeground = false
        // isInForeground stays false until the sheet calls sortClosed.
        SortSheet(viewModel.sort, this).show(parentFragmentManager, "Sdf")
    }

    override fun onPause() {
        super.onPause()
        // Saves the grid's scroll position so initRecycler can restore it when the list is
        // rebuilt.
        if (dateRateLayoutManager != null) {
            viewModel.dateRateRecyclerState = dateRateLayoutManager!!.onSaveInstanceState()
        }
        // Matches the registration in onResume; each pause removes the receivers made by the last
        // resume.
        requireActivity().unregisterReceiver(beginBroadcastReceiver)
        requireActivity().unregisterReceiver(compareBroadcastReceiver)
        // The dialog is dismissed on pause, but the field keeps its reference until systemSelected
        // clears it.
        compareDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Compares the adapter's isPremium with the inverse of isShowAd. For example, if ads are
        // now off, premium is true; an adapter built with false is refreshed.
        if (this::adapter.isInitialized && adapter.isPremium != !SharedPreferencesRepository(requireContext()).isShowAd()) {
            adapter.refresh()
        }
        viewModel.isInForeground = true
        // scanDevice is called on every resume, after taps are enabled again and before the
        // receivers are registered.
        viewModel.scanDevice()
        registerBroadcast()
    }

    private fun registerBroadcast() {
        // A begin broadcast simulates a tap on the action button, then shows the tutorial text and
        // removes its click listener.
        beginBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                requireView().findViewById<ActionButton>(R.id.actionButton).performClick()
                requireView().findViewById<AppCompatTextView>(R.id.pickPhotoTutorialText).apply {
                    visibility = View.VISIBLE
                    setOnClickListener(null)
                }
            }
        }
        val intentFilter = IntentFilter(PUSH_BEGIN_BROADCAST)
        requireActivity().registerReceiver(beginBroadcastReceiver, intentFilter)

        compareBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                requireView().findViewById<ActionButton>(R.id.actionButton).performClick()
            }
        }
        val compareIntentFilter = IntentFilter(CLICK_COMPARE_BROADCAST)
        requireActivity().registerReceiver(compareBroadcastReceiver, compareIntentFilter)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request is handled here; the deletion runs only when the first result
        // is granted.
        if (requestCode == WRITE_STORAGE_REQUEST_CODE)
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                deleteSelectedImages()
    }

    private fun initViewModel() {
        // Without arguments or a path the method returns, and nothing is observed or loaded.
        val folderName = arguments?.run { FolderFragmentArgs.fromBundle(this).path } ?: return
        viewModel.isInForeground = true
        arguments?.run {
            viewModel.isAllFolderItem = FolderFragmentArgs.fromBundle(this).isAllFolder
            viewModel.allFolderName = getString(R.string.all)
            context?.run {
                // The repository reads media through ImagePreQTool on the activity's content
                // resolver and stores data through the Room image dao.
                val imageRepository =
                    ImageRepository(
                        ImagePreQTool(requireActivity().contentResolver),
                        ImagesDatabase.getInstance(this).imageDao()
                    )

                context?.run {
                    // The saved sort is read before start, so the first load already uses it.
                    viewModel.sort = SharedPreferencesRepository(this).getFolderSort()

                    viewModel.start(imageRepository, folderName)
                    // A non-empty list rebuilds the whole recycler. An empty list forces
                    // NO_MENU_STATE and shows the error layout instead.
                    viewModel.galleryItems.observe(viewLifecycleOwner, Observer { list ->
                        if (list.isNotEmpty()) {
                            hideErrorLayout()
                            initRecycler(list)
                        } else {
                            viewModel.menuState.value = NO_MENU_STATE
                            showErrorLayout()
                        }
                    })

                    // Every menuState change invalidates the menu, which reruns
                    // onCreateOptionsMenu and so configureActionButton.
                    viewModel.menuState.observe(viewLifecycleOwner, Observer {
                        requireActivity().invalidateOptionsMenu()
                    })
                }
            }
        }
    }

    /**
     * hideErrorLayout and showErrorLayout switch the same four views between opposite
     * visibilities.
     */
    private fun hideErrorLayout() {
        requireView().findViewById<FrameLayout>(R.id.errorLayout).visibility = View.GONE
        requireView().findViewById<FastScrollRecyclerView>(R.id.imagesRecycler).visibility = View.VISIBLE
        requireView().findViewById<ActionButton>(R.id.actionButton).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.actionButtonLayout).visibility = View.VISIBLE
    }

    private fun showErrorLayout() {
        requireView().findViewById<FrameLayout>(R.id.errorLayout).visibility = View.VISIBLE
        requireView().findViewById<FastScrollRecyclerView>(R.id.imagesRecycler).visibility = View.GONE
        requireView().findViewById<ActionButton>(R.id.actionButton).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.actionButtonLayout).visibility = View.GONE
    }

    /**
     * Builds a fresh adapter and layout manager on every call. The spacing decoration is added
     * only when none exists, so repeated loads do not stack margins. The saved scroll state is
     * restored after the adapter is attached.
     */
    private fun initRecycler(galleryList: List<GalleryItem>) {
        context?.run {
            // With a span count of 3, position 0 and each header take all 3 cells and each image
            // takes 1, so images run three to a row.
            val imageSpanCount = resources.getInteger(R.integer.image_span_count)
            adapter = DateRateAdapter(this, this@FolderFragment, this@FolderFragment, viewModel.sort).apply {
                titleListener = this@FolderFragment
                setImages(galleryList)
            }
            dateRateLayoutManager = GridLayoutManager(this, imageSpanCount).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Position 0 always spans the full row, whatever its view type.
                        if (position == 0) {
                            return imageSpanCount
                        }
                        // an image takes a single cell, date, rate and emoji headers span the whole row
                        return when (adapter.getItemViewType(position)) {
                            DATE_ITEM_TYPE -> imageSpanCount
                            IMAGE_ITEM_TYPE -> 1
                            RATE_ITEM_TYPE -> imageSpanCount
                            EMOJI_ITEM_TYPE -> imageSpanCount
                            else -> -1
                        }
                    }
                }
            }
            requireView().findViewById<FastScrollRecyclerView>(R.id.imagesRecycler).layoutManager = dateRateLayoutManager
            if (view?.findViewById<FastScrollRecyclerView>(R.id.imagesRecycler)?.itemDecorationCount == 0) {
                val spacingInPixels = resources.getDimensionPixelSize(R.dimen.folder_margin)
                view?.findViewById<FastScrollRecyclerView>(R.id.imagesRecycler)?.addItemDecoration(SpacesItemDecoration(spacingInPixels))
            }
            view?.findViewById<FastScrollRecyclerView>(R.id.imagesRecycler)?.adapter = adapter
            viewModel.dateRateRecyclerState?.let {
                view?.findViewById<FastScrollRecyclerView>(R.id.imagesRecycler)?.layoutManager?.onRestoreInstanceState(it)
            }
        }
    }

    /**
     * The count is read before deleteImages. Exactly 1 uses the singular message, and any other
     * count uses the plural.
     */
    private fun deleteSelectedImages() {
        val undoCount = adapter.getSelectedImages().size
        viewModel.deleteImages(adapter.getSelectedImages())
        val snackbar = Snackbar.make(
            requireView().findViewById(R.id.snackbarLayout),
            if (undoCount == 1) getString(R.string.image_deleted) else getString(R.string.images_deleted),
            Snackbar.LENGTH_SHORT
        )
        snackbar.show()
    }


    /**
     * menuState is set only on a real change, because every assignment notifies the observer and
     * rebuilds the menu.
     */
    override fun addDelete() {
        if (viewModel.menuState.value != DEL_MENU_STATE) {
            viewModel.menuState.value = DEL_MENU_STATE
        }
    }

    override fun noMenu() {
        if (viewModel.menuState.value != NO_MENU_STATE) {
            viewModel.menuState.value = NO_MENU_STATE
        }
    }

    override fun addChallenge() {
        if (viewModel.menuState.value != CHALLENGE_MENU_STATE) {
            viewModel.menuState.value = CHALLENGE_MENU_STATE
        }
        // On first start the compare tutorial is pushed at the moment adapter.stateMap holds
        // exactly 3 entries, not at 2 or 4.
        if (SharedPreferencesRepository(requireContext()).isFirstStart()) {
            if (adapter.stateMap.size == 3) {
                showCompareTutorial()
            }
        }
    }

    /**
     * Hides the pick-photo hint and sends PUSH_COMPARE_BROADCAST through the activity.
     */
    private fun showCompareTutorial() {
        requireView().findViewById<AppCompatTextView>(R.id.pickPhotoTutorialText).visibility = View.GONE
        val intent = Intent(PUSH_COMPARE_BROADCAST)
        requireActivity().sendBroadcast(intent)
    }

    override fun beginMenu() {
        if (viewModel.menuState.value != BEGIN_MENU_STATE) {
            viewModel.menuState.value = BEGIN_MENU_STATE
        }
    }

    override fun setHideTitle() {

    }

    /**
     * Taps are ignored while a dialog or sheet is open. The image screen receives every image
     * item, the tapped id and the current sort.
     */
    override fun onImageClicked(imageItem: ImageItem) {
        if (!viewModel.isInForeground) {
            return
        }
        try {
            val action = FolderFragmentDirections.actionFolderFragmentToImageFragment(
                viewModel.imageItems.toTypedArray(), imageItem.id, viewModel.sort
            )
            findNavController().navigate(action)
        } catch (ignored: Exception) {
            // Any exception from building or performing the navigation is logged at debug level,
            // so the tap does nothing.
            Log.d(tag, "opened")
        }
    }

    override fun onPremiumClicked() {
        AnalyticUtil(requireContext()).clickOnGoPremium()
        startActivity(Intent(requireContext(), SpecialPriceActivity::class.java))
    }

    /**
     * The menu is invalidated after the title change, so select-all and deselect-all are
     * recomputed for the new selection.
     */
    override fun setCountTitle(title: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.title = title
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * The folder name is used in NO_MENU_STATE; every selection state shows the select-photo
     * prompt.
     */
    override fun setDefaultTitle() {
        val title: String = when (viewModel.menuState.value) {
            NO_MENU_STATE -> viewModel.getFolder()
            else -> {
                getString(R.string.select_photo)
            }
        }
        (activity as AppCompatActivity?)!!.supportActionBar!!.title = title
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Only reveals the checkboxes; the menu state changes when the callbacks above are invoked.
     */
    override fun onBeginClicked() {
        adapter.showAllCheckBoxes(true)
    }

    /**
     * More than 7 images opens a dialog to pick the system, exactly 2 uses OLYMPIC_MODE, and any
     * other count uses SWISS_MODE. For example, 5 gives SWISS_MODE and 8 opens the dialog.
     */
    override fun onCompareClicked() {
        val count = adapter.getSelectedImages().size
        if (count > 7) {
            compareDialog = CompareSystemDialogFragment.newInstance(count, this)
            compareDialog?.show(parentFragmentManager, "sdf")
        }
        else if (count == 2)
            startComparison(CompareMode.OLYMPIC_MODE)
        else
            startComparison(CompareMode.SWISS_MODE)

    }

    /**
     * postValue queues NO_MENU_STATE instead of setting it at once. The mode and the selected
     * items go into the shared cached values before navigating, so they are in place when the
     * compare destination opens.
     */
    private fun startComparison(mode: CompareMode) {
        requireView().findViewById<ActionButton>(R.id.actionButton).slideDown()
        AnalyticUtil(requireContext()).startCompareEvent(adapter.getSelectedImages().size)
        viewModel.menuState.postValue(NO_MENU_STATE)
        cachedCompareMode = mode
        cachedImageItems = adapter.getSelectedImages().toTypedArray()
        findNavController().navigate(FolderFragmentDirections.actionFolderFragmentToCompareFragment())
    }

    /**
     * Clears the saved scroll state so the re-sorted list is not restored to the old position. The
     * sort is then saved, set on the view model and applied.
     */
    override fun selectSort(sort: Int) {
        viewModel.dateRateRecyclerState = null
        SharedPreferencesRepository(requireContext()).setFolderSort(sort)
        viewModel.sort = sort
        viewModel.useSort()
    }

    /**
     * Re-enables menu and image taps that showSortSheet turned off.
     */
    override fun sortClosed() {
        viewModel.isInForeground = true
    }

    override fun onBackStackChanged() {
        // Acts only when this fragment is the last one in the parent manager. It then resets the
        // action bar color and rescans the device.
        if (parentFragmentManager.fragments[parentFragmentManager.fragments.lastIndex] == this) {
            (activity as AppCompatActivity).supportActionBar!!.setBackgroundDrawable(
                ColorDrawable(resources.getColor(R.color.primaryExtra, null))
            )
            viewModel.scanDevice()
        }
    }

    /**
     * The dialog reference is dropped before the comparison starts with the chosen mode.
     */
    override fun systemSelected(mode: CompareMode) {
        compareDialog = null
        startComparison(mode)
    }
}
