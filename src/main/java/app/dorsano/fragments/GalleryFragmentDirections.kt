/*
 * Builds the navigation directions that leave the gallery screen: each companion factory returns a
 * NavDirections pairing a navigation action id with the argument Bundle the destination reads. The
 * settings and compare routes carry no arguments, so they use ActionOnlyNavDirections. The folder
 * and image routes wrap their values in private data classes that write them into a new Bundle on
 * every getArguments call.
 */
package app.dorsano.fragments

import android.os.Bundle

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import app.dorsano.R
import app.dorsano.models.ImageItem

class GalleryFragmentDirections private constructor() {
  private data class ActionGalleryToFolderFragment(
    val path: String,
    val isAllFolder: Boolean
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_gallery_to_folderFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("path", this.path)
      result.putBoolean("isAllFolder", this.isAllFolder)
      return result
    }
  }

  private data class ActionGalleryToImageFragment(
    val images: Array<ImageItem>,
    val selectedId: String,
    val sort: Int
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_gallery_to_imageFragment

    /**
     * The keys "images", "selectedId" and "sort" must match the names the image screen reads back;
     * ImageFragment declares the same strings as its IMAGES, SELECTED_ID and SORT constants.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putParcelableArray("images", this.images)
      result.putString("selectedId", this.selectedId)
      result.putInt("sort", this.sort)
      return result
    }
  }

  companion object {
    fun actionGalleryFragmentToSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_galleryFragment_to_settingsFragment)

    fun actionGalleryToCompareFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_gallery_to_compareFragment)

    fun actionGalleryToFolderFragment(path: String, isAllFolder: Boolean): NavDirections =
        ActionGalleryToFolderFragment(path, isAllFolder)

    fun actionGalleryToImageFragment(
      images: Array<ImageItem>,
      selectedId: String,
      sort: Int
    ): NavDirections = ActionGalleryToImageFragment(images, selectedId, sort)
  }
}
