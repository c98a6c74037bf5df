/*
 * Lists the device's image folders in a grid, after asking for read storage permission, and drives
 * the action bar from a menu state kept in GalleryViewModel. onCreate gets the view model and the
 * stored sort. onViewCreated attaches the observers in initViewModel before the first scan. When
 * the sort is SORT_BY_FOLDER, the folderItems observer builds a FolderAdapter. That adapter calls
 * back through the three listener interfaces to change the title and menu state. Each menuState
 * change invalidates the options menu, and onCreateOptionsMenu reads the state to pick visible
 * items and the home icon. isInForeground blocks menu actions while a share or delete flow is
 * open.
 */
package app.dorsano.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.dorsano.R
import app.dorsano.activities.SpecialPriceActivity
import app.dorsano.adapters.FolderAdapter
import app.dorsano.adapters.GalleryAdapter
import app.dorsano.models.FolderItem
import app.dorsano.repositories.ImageRepository
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.repositories.image_tools.ImagePreQTool
import app.dorsano.room.ImagesDatabase
import app.dorsano.utils.AdaptiveDialog
import app.dorsano.utils.AnalyticUtil
import app.dorsano.utils.SharingUtil
import app.dorsano.view.custom_views.SpacesItemDecoration
import app.dorsano.view.listeners.ICheckListener
import app.dorsano.view.listeners.IFolderListener
import app.dorsano.view.listeners.ITitleListener
import app.dorsano.view_models.BEGIN_MENU_STATE
import app.dorsano.view_models.CHALLENGE_MENU_STATE
import app.dorsano.view_models.DEL_MENU_STATE
import app.dorsano.view_models.GalleryViewModel
import app.dorsano.view_models.HIDE_MENU_STATE
import app.dorsano.view_models.NO_MENU_STATE
import app.dorsano.view_models.SORT_BY_FOLDER

import com.google.android.material.snackbar.Snackbar

/**
 * Used both for the runtime read request and for launching the settings screen;
 * onRequestPermissionsResult dispatches on it.
 */
const val READ_STORAGE_REQUEST_CODE = 3

/**
 * A grant reported under this code runs deleteSelectedImages straight away, with no confirmation
 * dialog.
 */
const val WRITE_STORAGE_REQUEST_CODE = 4

/**
 * Implements the folder, title and check listeners so the adapter it builds can report clicks,
 * selection titles and menu changes back to it.
 */
class GalleryFragment : Fragment(), IFolderListener, ITitleListener, ICheckListener{

    /**
     * Scoped to the fragment through ViewModelProvider(this), so menuState, sort and the saved
     * scroll state outlive a view rebuild.
     */
    private lateinit var viewModel: GalleryViewModel
    /**
     * Replaced on every setupFolderRecycler call; onResume checks isInitialized before reading it.
     */
    private lateinit var folderAdapter: FolderAdapter
    /**
     * After setupFolderRecycler this holds the same object as folderAdapter, which the assignment
     * there shows is a GalleryAdapter. Share, delete and the challenge menu read the selection
     * from it.
     */
    private lateinit var galleryAdapter: GalleryAdapter
    /**
     * Stays null until the first folder list is shown; onPause saves scroll state only when it is
     * non-null.
     */
    private var folderLayoutManager: GridLayoutManager? = null

    /**
     * Set after either a denied read request or a denied write request. Once true, the permission
     * button opens the app settings page instead of asking again.
     */
    private var isPermissionDenied = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(GalleryViewModel::class.java)
        context?.let {
            // The sort is read before any scan, so the first folderItems emission is handled with
            // the stored sort. setHasOptionsMenu is called only when a context is present.
            viewModel.sort = SharedPreferencesRepository(it).getGallerySort()
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.gallery_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers must be attached before scanDevice runs, or the first folderItems and
        // isLoading values would go unhandled.
        initViewModel()
        if (!checkReadStoragePermission()){
            requestReadStoragePermission()
        } else{
            hidePermissionError()
            viewModel.scanDevice()
        }
        // Refresh is wired whatever the permission state, so a swipe always calls scanDevice.
        setupSwipeToRefresh()
    }

    override fun onResume() {
        super.onResume()
        // The title is reset on every resume because count and hide titles set by the adapter stay
        // on the shared action bar.
        setDefaultTitle()
        if (checkReadStoragePermission()){
            // Permission is checked on every resume, so a grant made in the settings screen leads
            // to a scan when the user returns.
            viewModel.scanDevice()

            // The folder adapter is rebuilt, with its listeners and hide flag, when its premium flag
            // no longer matches the stored ad setting. If no folder list is loaded yet, the rest
            // of onResume is skipped.
            if (this::folderAdapter.isInitialized){
                // The two flags are meant to be opposite. For example, if isShowAd() is true,
                // isPremium should be false; an adapter with isPremium true is then rebuilt.
                if (folderAdapter.isPremium != !SharedPreferencesRepository(requireContext()).isShowAd()){
                    val list = viewModel.folderItems.value?: return
                    setupFolderRecycler(list)
                }
            }

            hidePermissionError()
        } else {
            showPermissionError()
        }

        // Only NO_MENU_STATE turns on the home button here. The back-arrow indicator is set for
        // every state, and onCreateOptionsMenu replaces it per state after the invalidate below.
        if (viewModel.menuState.value == NO_MENU_STATE){
            (activity as AppCompatActivity).supportActionBar!!
                .setDisplayHomeAsUpEnabled(true)
        }
        (activity as AppCompatActivity).supportActionBar!!
            .setHomeAsUpIndicator(R.drawable.ic_arrow_back)
        // Re-enables menu actions; the share action turns this off and nothing else shown turns it
        // back on except this and the delete dialog's dismiss.
        viewModel.isInForeground = true
        // Rebuilds the menu so the ad item follows any change to the stored ad setting.
        requireActivity().invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is inflated fresh on each call, so every branch below must set the visibility
        // of each item it cares about.
        inflater.inflate(R.menu.gallery_menu, menu)

        // In every branch the ad item is visible exactly when isShowAd() is true; the branches
        // differ in delete, share, hide and the home icon.
        when(viewModel.menuState.value){
            // hide mode
            HIDE_MENU_STATE -> {
                // The adapter may not exist yet when the menu is first built.
                if (this::galleryAdapter.isInitialized)
                    galleryAdapter.isHideMode(true)
                viewModel.useSort()
                for (i in 0 until menu.size()){
                    val item = menu.getItem(i)
                    if (item.itemId == R.id.deleteMenu
                        || item.itemId == R.id.shareMenu){
                        item.isVisible = false
                    }
                    // Hide mode is left through the check icon on the home button, which applies
                    // the hide changes.
                    if (item.itemId == R.id.hideMenu)
                        item.isVisible = false
                    if (item.itemId == R.id.adMenu)
                        item.isVisible = SharedPreferencesRepository(requireContext()).isShowAd()
                }
                (activity as AppCompatActivity).supportActionBar!!
                    .setDisplayHomeAsUpEnabled(true)
                (activity as AppCompatActivity).supportActionBar!!
                    .setHomeAsUpIndicator(R.drawable.ic_menu_check)
            }

            // Back in normal mode the adapter leaves hide mode and only the hide item is shown,
            // besides the ad item.
            NO_MENU_STATE -> {
                if (this::galleryAdapter.isInitialized)
                    galleryAdapter.isHideMode(false)
                for (i in 0 until menu.size()) {
                    val item = menu.getItem(i)
                    if (item.itemId == R.id.deleteMenu
                        || item.itemId == R.id.shareMenu){
                        item.isVisible = false
                    }
                    if (item.itemId == R.id.adMenu)
                        item.isVisible = SharedPreferencesRepository(requireContext()).isShowAd()
                    if (item.itemId == R.id.hideMenu)
                        item.isVisible = true
                }
                (activity as AppCompatActivity).supportActionBar!!
                    .setHomeAsUpIndicator(R.drawable.ic_arrow_back)
                (activity as AppCompatActivity).supportActionBar!!
                    .setDisplayHomeAsUpEnabled(true)
            }
            // While a selection is starting, no action item is shown and the home icon becomes a
            // close button.
            BEGIN_MENU_STATE -> {
                for (i in 0 until menu.size()) {
                    val item = menu.getItem(i)
                    if (item.itemId == R.id.deleteMenu
                        || item.itemId == R.id.shareMenu
                        || item.itemId == R.id.hideMenu
                        || item.itemId == R.id.shareMenu){
                        item.isVisible = false
                    }
                    if (item.itemId == R.id.adMenu)
                        item.isVisible = SharedPreferencesRepository(requireContext()).isShowAd()
                }
                (activity as AppCompatActivity).supportActionBar!!
                    .setDisplayHomeAsUpEnabled(true)
                (activity as AppCompatActivity).supportActionBar!!
                    .setHomeAsUpIndicator(R.drawable.ic_close)
            }

            // With a selection active, delete and share are both offered and hide is removed.
            DEL_MENU_STATE -> {
                for (i in 0 until menu.size()) {
                    val item = menu.getItem(i)
                    if (item.itemId == R.id.hideMenu)
                        item.isVisible = false
                    if (item.itemId == R.id.deleteMenu
                        || item.itemId == R.id.shareMenu){
                        item.isVisible = true
                    }
                    if (item.itemId == R.id.adMenu)
                        item.isVisible = SharedPreferencesRepository(requireContext()).isShowAd()
                }

                (activity as AppCompatActivity).supportActionBar!!
                    .setHomeAsUpIndicator(R.drawable.ic_close)
                (activity as AppCompatActivity).supportActionBar!!
                    .setDisplayHomeAsUpEnabled(true)
            }

            CHALLENGE_MENU_STATE -> {
                for (i in 0 until menu.size()) {
                    val item = menu.getItem(i)
                    if (item.itemId == R.id.hideMenu)
                        item.isVisible = false
                    if (item.itemId == R.id.deleteMenu)
                        item.isVisible = true
                    // sharing is offered for at most 10 selected images
                    if (item.itemId == R.id.shareMenu)
                        // For example, 11 selected images hide share and 10 keep it; setCountTitle
                        // invalidates the menu so this count is read again as the selection
                        // changes.
                        item.isVisible = galleryAdapter.getSelectedImages().size <= 10
                    if (item.itemId == R.id.adMenu)
                        item.isVisible = SharedPreferencesRepository(requireContext()).isShowAd()
                }
                (activity as AppCompatActivity).supportActionBar!!
                    .setHomeAsUpIndicator(R.drawable.ic_close)
                (activity as AppCompatActivity).supportActionBar!!
                    .setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    override fun onDestroyView() {
        // The RecyclerView is detached from its adapter and layout manager before
        // super.onDestroyView, while requireView() still returns the view.
        if (requireView().findViewById<RecyclerView>(R.id.imagesRecycler) != null){
            requireView().findViewById<RecyclerView>(R.id.imagesRecycler)
                .adapter = null
            requireView().findViewById<RecyclerView>(R.id.imagesRecycler)
                .layoutManager = null
        }
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null){
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                .setOnRefreshListener(null)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                .removeAllViews()
        }

        super.onDestroyView()
    }

    /**
     * Every action returns false without acting when isInForeground is false, so taps are ignored
     * while a share or delete flow is open.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when(item.itemId){
        android.R.id.home -> {
            if (viewModel.isInForeground){
                when(viewModel.menuState.value){
                    HIDE_MENU_STATE -> {
                        // The state is set before applyHideChanges. Its observer invalidates the
                        // menu, and the NO_MENU_STATE branch then takes the adapter out of hide
                        // mode.
                        viewModel.menuState.value = NO_MENU_STATE
                        viewModel.applyHideChanges()
                        true
                    }
                    NO_MENU_STATE -> {
                        findNavController().popBackStack()
                        true
                    }

                    else -> {
                        // In the selection states the close icon only hides the checkboxes; the
                        // state itself is not changed here.
                        galleryAdapter.showAllCheckBoxes(false)
                        true
                    }
                }
            } else false
        }

        R.id.shareMenu -> {
            if (viewModel.isInForeground){
                // Menu actions stay blocked until the next onResume, which runs after the share
                // screen returns.
                viewModel.isInForeground = false
                context?.let {
                    SharingUtil(it).shareImages(galleryAdapter.getSelectedImages())
                    true
                } ?: false
            } else false
        }

        R.id.deleteMenu -> {
            if (viewModel.isInForeground){
                // Without write permission a request is made instead. On a grant the images are
                // deleted from onRequestPermissionsResult without this dialog.
                if (checkWriteStoragePermission()){
                    viewModel.isInForeground = false
                    val title: String? = context?.resources
                        ?.getString(R.string.delete_folder)
                    // The colour span covers the whole message, so the dialog text is drawn in the
                    // onSurface colour.
                    val spanMessage: Spannable = SpannableString(title)

                    val color: Int = resources.getColor(R.color.onSurface)
                    spanMessage.setSpan(
                        ForegroundColorSpan(color),
                        0,
                        spanMessage.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    val dialog = AlertDialog.Builder(requireContext(), R.style.AdaptiveDialogTheme)
                        .setMessage(spanMessage)
                        .setPositiveButton(R.string.delete){ _, _ -> deleteSelectedImages() }
                        .setNegativeButton(android.R.string.cancel, null)
                        .setOnDismissListener { viewModel.isInForeground = true }
                        .create()
                    AdaptiveDialog().makeAndShow(requireContext(), dialog)
                    true
                } else {
                    requestWriteStoragePermission()
                    false
                }
            }
            else false
        }

        R.id.hideMenu -> {
            if (viewModel.isInForeground) {
                // Hide toggles between normal and hide mode; from any other state it goes to
                // NO_MENU_STATE.
                if (viewModel.menuState.value == NO_MENU_STATE){
                    viewModel.menuState.value = HIDE_MENU_STATE
                } else
                    viewModel.menuState.value = NO_MENU_STATE
                true
            } else false
        }

        R.id.adMenu -> {
            if (viewModel.isInForeground) {
                showAdDialog()
                true
            } else false
        }

        else -> false
    }

    private fun showAdDialog() {
        AnalyticUtil(requireContext()).clickOnShowAd()
        startActivity(Intent(requireContext(), SpecialPriceActivity::class.java))
    }


    /**
     * The spinner started by the swipe is stopped by the isLoading observer once loading ends.
     */
    private fun setupSwipeToRefresh(){
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setOnRefreshListener { viewModel.scanDevice() }
    }

    private fun deleteSelectedImages(){
        // The snackbar appears right after deleteImages is called, not after any result from it.
        viewModel.deleteImages(galleryAdapter.getSelectedImages())
        Snackbar.make(requireView().findViewById<CoordinatorLayout>(R.id.snackLayout),
            getString(R.string.folders_deleted),
            Snackbar.LENGTH_SHORT
        ).show()
    }

    private fun initViewModel(){
        context?.let {
            val database:ImagesDatabase = ImagesDatabase.getInstance(it)
            // The repository combines the content resolver tool with the Room DAO; allFolderName
            // is set before start, so the label is in place for the scan.
            val imageRepository = ImageRepository(ImagePreQTool(requireActivity().contentResolver),
                database.imageDao())
            viewModel.allFolderName = getString(R.string.all)
            viewModel.start(imageRepository)

            // Bound to viewLifecycleOwner, so the observers go away with the view and are attached
            // again on the next onViewCreated. With any sort other than SORT_BY_FOLDER, a
            // non-empty list only clears the error here.
            viewModel.folderItems.observe(viewLifecycleOwner) { folders ->
                if (folders.isNotEmpty()) {
                    hideErrorMessage()
                    // sort 0 shows the images grouped by folder
                    if (viewModel.sort == SORT_BY_FOLDER) {
                        setupFolderRecycler(folders)
                    }
                } else{
                    // The empty grid keeps nothing selected, so checkboxes, menu and title reset.
                    // deselectAll also reports for an adapter whose checkboxes were never shown,
                    // such as one built by an earlier emission of the same delete.
                    if (this::galleryAdapter.isInitialized) {
                        galleryAdapter.showAllCheckBoxes(false)
                        galleryAdapter.deselectAll()
                    }
                    showEmptyGallery()
                }
            }

            viewModel.menuState.observe(viewLifecycleOwner) {
                requireActivity().invalidateOptionsMenu()
            }

            // INVISIBLE rather than GONE keeps the progress bar's space in the layout.
            viewModel.isLoading.observe(viewLifecycleOwner) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    if (it) View.VISIBLE else View.INVISIBLE

                if (!it){
                    // Clears the swipe spinner only after loading, so a refresh shows until the
                    // scan finishes.
                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Saving the scroll position in the view model lets setupFolderRecycler restore it after a
        // rebuild or a view recreation.
        if (viewModel.sort == SORT_BY_FOLDER
            && folderLayoutManager != null){
            viewModel.folderRecyclerState = folderLayoutManager!!.onSaveInstanceState()
        }
    }

    private fun setupFolderRecycler(folderList: List<FolderItem>){
        // The span count comes from resources, so it can differ by device configuration.
        val folderSpanCount = resources.getInteger(R.integer.folder_span_count)
        context?.let {context ->
            folderAdapter = FolderAdapter(context,
                folderList,
                this)
            // The hide flag is copied only when the adapter is built; later mode changes go
            // through galleryAdapter.isHideMode.
            folderAdapter.isHideMode =
                viewModel.menuState.value == HIDE_MENU_STATE
            folderAdapter.titleListener = this
            folderAdapter.checkListener = this
            folderLayoutManager = GridLayoutManager(context, folderSpanCount)
            // the first item spans the whole row
            folderLayoutManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
                override fun getSpanSize(position: Int): Int {
                    // With a span count of 3, position 0 takes all 3 columns and each folder after
                    // it takes 1, giving three folders per row below the first item.
                    return if (position == 0) folderSpanCount else 1
                }
            }
            requireView().findViewById<RecyclerView>(R.id.imagesRecycler).layoutManager =
                folderLayoutManager
            // The RecyclerView is reused across rebuilds, so a decoration is added only once;
            // adding it on each call would stack the spacing.
            if (requireView().findViewById<RecyclerView>(R.id.imagesRecycler).itemDecorationCount == 0){
                val spacingInPixels = resources.getDimensionPixelSize(R.dimen.folder_margin)
                requireView().findViewById<RecyclerView>(R.id.imagesRecycler)
                    .addItemDecoration(SpacesItemDecoration(spacingInPixels))
            }
            requireView().findViewById<RecyclerView>(R.id.imagesRecycler)
                .adapter = folderAdapter

            // The state is restored after the adapter is attached, so the layout manager has items
            // to scroll to.
            if(viewModel.folderRecyclerState != null){
                requireView().findViewById<RecyclerView>(R.id.imagesRecycler).layoutManager!!
                    .onRestoreInstanceState(viewModel.folderRecyclerState)
            }
            // From here, selection and hide-mode calls on galleryAdapter reach this new folder
            // adapter.
            galleryAdapter = folderAdapter
        }
    }

    //Permission
    private fun checkReadStoragePermission(): Boolean {
        return requireContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun checkWriteStoragePermission(): Boolean {
        return requireContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    // request code 3: read permission
    private fun requestReadStoragePermission(){
        // The result arrives in onRequestPermissionsResult under READ_STORAGE_REQUEST_CODE.
        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            READ_STORAGE_REQUEST_CODE)
    }

    private fun requestPermissionSettings(){
        // Opens this app's details page in the system settings, where the user can grant a
        // permission that was denied.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts(
                "package",
                requireActivity().packageName,
                null
            )
        )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // This launch reuses the read request code.
        startActivityForResult(intent, READ_STORAGE_REQUEST_CODE)
    }

    // request code 4: write permission
    private fun requestWriteStoragePermission(){
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            WRITE_STORAGE_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            READ_STORAGE_REQUEST_CODE -> {
                // An interrupted request gives empty grantResults, which is handled the same way
                // as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    viewModel.scanDevice()
                    hidePermissionError()
                } else {
                    // The title is reset and the permission error with its button is shown.
                    isPermissionDenied = true
                    setDefaultTitle()
                    showPermissionError()
                }
            }
            WRITE_STORAGE_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    deleteSelectedImages()
                } else {
                    isPermissionDenied = true
                    showWritePermissionError()
                }
            }
        }
    }

    private fun showWritePermissionError(){
        Toast.makeText(context,
            getString(R.string.can_not_delete_without_permission),
            Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the recycler and hides both the permission button and the error layout.
     */
    private fun hidePermissionError(){
        requireView().findViewById<RecyclerView>(R.id.imagesRecycler)
            .visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.permissionButton)
            .visibility = View.GONE
        hideErrorMessage()
    }

    /**
     * Reuses the error layout with a no-photos image and hides the permission button, since
     * permission is already granted.
     */
    private fun showEmptyGallery(){
        requireView().findViewById<ImageView>(R.id.errorImage)
            .setImageResource(R.drawable.no_photos)
        requireView().findViewById<AppCompatButton>(R.id.permissionButton)
            .visibility = View.GONE
        showErrorMessage(getString(R.string.no_images))
    }

    /**
     * The click listener reads isPermissionDenied when the button is tapped, so a denial after
     * this call still routes the tap to settings.
     */
    private fun showPermissionError(){
        requireView().findViewById<RecyclerView>(R.id.imagesRecycler).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.errorImage)
            .setImageResource(R.drawable.need_permission)
        showErrorMessage(getString(R.string.need_permission))
        requireView().findViewById<AppCompatButton>(R.id.permissionButton)
            .setOnClickListener {
                if (isPermissionDenied)
                    requestPermissionSettings()
                else
                    requestReadStoragePermission()
        }
        requireView().findViewById<AppCompatButton>(R.id.permissionButton)
            .visibility = View.VISIBLE
    }


    /**
     * Swaps the list area for the error layout and hides the progress bar, so a scan still in
     * progress shows no spinner.
     */
    private fun showErrorMessage(errorMessage: String){
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.errorLayout)
            .visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.errorMessageText)
            .text = errorMessage
        requireView().findViewById<LinearLayout>(R.id.recyclerLayout)
            .visibility = View.GONE
    }

    /**
     * Does not touch the progress bar or the permission button; hidePermissionError handles the
     * button.
     */
    private fun hideErrorMessage(){
        requireView().findViewById<FrameLayout>(R.id.errorLayout)
            .visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.recyclerLayout)
            .visibility = View.VISIBLE
    }


    override fun onFolderClicked(folderItem: FolderItem){
        try {
            // isAll is passed with the path, so the destination can tell the combined folder from
            // a real one.
            val directions = GalleryFragmentDirections.actionGalleryToFolderFragment(folderItem.path, folderItem.isAll)
            findNavController().navigate(directions)
        } catch (e: Exception){
            Log.d(tag, "opened")
        }
    }

    override fun onPremiumClicked() {
        // Same destination as the ad menu item, but logged as a different analytics event.
        AnalyticUtil(requireContext()).clickOnGoPremium()
        startActivity(Intent(requireContext(), SpecialPriceActivity::class.java))
    }

    /**
     * These four listener methods are how the adapter switches the menu as the selection changes.
     */
    override fun noMenu() = setMenuState(NO_MENU_STATE)

    override fun addDelete() = setMenuState(DEL_MENU_STATE)

    override fun addChallenge() = setMenuState(CHALLENGE_MENU_STATE)

    override fun beginMenu() = setMenuState(BEGIN_MENU_STATE)

    private fun setMenuState(state: Int) {
        // Writing only on change avoids notifying the menuState observer, and rebuilding the menu,
        // for a repeated state.
        if (viewModel.menuState.value != state) {
            viewModel.menuState.value = state
        }
    }

    override fun setCountTitle(title: String) {
        // The invalidate makes onCreateOptionsMenu read the new selection count, which share
        // visibility in challenge mode depends on.
        setTitle(title)
        requireActivity().invalidateOptionsMenu()
    }

    override fun setDefaultTitle(){
        setTitle(getString(R.string.gallery))
    }

    override fun setHideTitle() {
        setTitle(requireContext().getString(R.string.hide_mode))
    }

    private fun setTitle(title: String){
        (activity as AppCompatActivity).supportActionBar!!.title = title
    }
}
