/*
 * Shows a swipeable pager of images handed in through navigation arguments, and offers delete,
 * info and share actions on the image currently shown. onCreate starts an ImageViewModel with the
 * arguments and a repository built over the content resolver and the images database.
 * onViewCreated rebuilds the pager adapter whenever the view model's image list changes. Page
 * changes write the selected position back into the view model, and the menu actions read it from
 * there. The view model's isInForeground flag is cleared while a dialog or share is open and set
 * again on resume or dismiss, and menu taps are ignored while it is false.
 */
package app.dorsano.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager

import app.dorsano.R
import app.dorsano.adapters.ImagePagerAdapter
import app.dorsano.repositories.ImageRepository
import app.dorsano.repositories.image_tools.ImagePreQTool
import app.dorsano.repositories.deletedImageId
import app.dorsano.room.ImagesDatabase
import app.dorsano.utils.AdaptiveDialog
import app.dorsano.utils.SharingUtil
import app.dorsano.view.listeners.IOnDismissListener
import app.dorsano.view_models.ImageViewModel

/**
 * These argument keys are the same strings the gallery's navigation directions write into the
 * Bundle.
 */
const val IMAGES = "images"
const val SELECTED_ID = "selectedId"
const val SORT = "sort"

class ImageFragment : BackFragment(), ViewPager.OnPageChangeListener, IOnDismissListener {

    /**
     * This is assigned in onCreate, which runs before onViewCreated and the menu callbacks that
     * read it.
     */
    lateinit var viewModel: ImageViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ImageViewModel::class.java)
        // With no arguments, start is never called and the options menu is never enabled.
        arguments?.let {
            val images = ImageFragmentArgs.fromBundle(it).images
            val startImageId = ImageFragmentArgs.fromBundle(it).selectedId
            // The "sort" argument is the sort code that start orders the images by.
            val sort = ImageFragmentArgs.fromBundle(it).sort
            // The repository and menu are set up only while the fragment has a context.
            context?.let { localContext ->
                val database = ImagesDatabase.getInstance(localContext)
                val imageRepository = ImageRepository(ImagePreQTool(requireActivity().contentResolver), database.imageDao())
                viewModel.start(images, startImageId, sort, imageRepository)
                setHasOptionsMenu(true)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.image_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new image list gets a fresh adapter, and the pager then jumps to the view model's
        // selected position, so the current page is kept when the list is replaced.
        viewModel.imagesData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ViewPager>(R.id.pager).apply {
                this@ImageFragment.context?.let { localContext ->
                    adapter = ImagePagerAdapter(localContext, it)
                    currentItem = viewModel.selectedItemPosition
                }
            }
        })
        // This is registered once per view, outside the observer, so every page change reaches
        // onPageSelected.
        requireView().findViewById<ViewPager>(R.id.pager).apply {
            addOnPageChangeListener(this@ImageFragment)
        }
    }

    override fun onResume() {
        super.onResume()
        // This brings menu actions back after returning from a share, because the share action
        // clears the flag.
        viewModel.isInForeground = true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
        inflater.inflate(R.menu.image_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While a dialog or share is in progress the tap is reported as unhandled, so a second
        // action cannot start on top of the first.
        if (!viewModel.isInForeground) return false

        when (item.itemId) {
            android.R.id.home -> findNavController().popBackStack()
            R.id.deleteMenu -> {
                // The flag is cleared here, and the dialog's dismiss listener restores it
                // whichever button closes the dialog.
                viewModel.isInForeground = false
                val deletionQuestion = SpannableString(context?.resources?.getString(R.string.delete_question))
                // The span covers the whole message, from index 0 to its length, in the onSurface
                // colour.
                deletionQuestion.setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.onSurface)), 0, deletionQuestion.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val dialog = AlertDialog.Builder(requireContext(), R.style.AdaptiveDialogTheme)
                    .setMessage(deletionQuestion)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        if (checkWriteStoragePermission()) {
                            deleteSelectedImages()
                        } else {
                            requestWriteStoragePermission()
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener { viewModel.isInForeground = true }
                    .create()
                AdaptiveDialog().makeAndShow(requireContext(), dialog)
            }
            R.id.info -> {
                viewModel.isInForeground = false
                viewModel.imagesData.value?.get(viewModel.selectedItemPosition)?.let {
                    // This fragment is handed to the dialog as its IOnDismissListener; onDismiss
                    // below is what sets isInForeground back to true.
                    val dialog = InfoDialogFragment.newInstance(it, this)
                    dialog.show(requireActivity().supportFragmentManager, "f")
                }
            }
            R.id.share -> {
                viewModel.isInForeground = false
                shareFile()
            }
            else -> {
                return false
            }
        }
        return true
    }

    private fun checkWriteStoragePermission(): Boolean {
        return requireContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun requestWriteStoragePermission() {
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_STORAGE_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A delete confirmed before the grant goes on once it is granted.
        if (requestCode == WRITE_STORAGE_REQUEST_CODE)
            // A denial, or an empty result such as from an interrupted request, leaves the images
            // untouched.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                deleteSelectedImages()
    }

    private fun deleteSelectedImages() {
        requireView().findViewById<ViewPager>(R.id.pager).apply {
            // The id is recorded in deletedImageId before the view model deletes the same
            // current pager item.
            deletedImageId = (adapter as ImagePagerAdapter).getItem(currentItem).id
            viewModel.deleteImages((adapter as ImagePagerAdapter).getItem(currentItem))
        }
        // After deleting, the screen pops back to the previous destination instead of moving to
        // another page.
        findNavController().popBackStack()
        Toast.makeText(requireContext(), getString(R.string.image_deleted), Toast.LENGTH_SHORT).show()
    }

    private fun shareFile() {
        val images = viewModel.imagesData.value
        if (images != null) {
            // The size check keeps a stale position, for example 5 in a 3-item list, from indexing
            // out of range; in that case nothing is shared.
            if (images.size > viewModel.selectedItemPosition) {
                context?.let {
                    val sharingUtil = SharingUtil(it)
                    sharingUtil.shareImage(images[viewModel.selectedItemPosition])
                }
            }
        }
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /**
     * This keeps the view model's selection in step with the pager. Info and share read this
     * value, while delete reads the pager's currentItem directly.
     */
    override fun onPageSelected(position: Int) {
        viewModel.selectedItemPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * This re-enables the menu actions that the info action disabled.
     */
    override fun onDismiss() {
        viewModel.isInForeground = true
    }
}
