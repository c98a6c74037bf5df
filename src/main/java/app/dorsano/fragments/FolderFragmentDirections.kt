/*
 * Builds the navigation actions that leave the folder screen. One goes to the compare screen with
 * no arguments. The other goes to the image screen and puts an image array, the selected id and a
 * sort value into a Bundle. The private constructor means callers use the companion functions.
 */
package app.dorsano.fragments

import android.os.Bundle

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import app.dorsano.R
import app.dorsano.models.ImageItem

class FolderFragmentDirections private constructor() {
  private data class ActionFolderFragmentToImageFragment(
    val images: Array<ImageItem>,
    val selectedId: String,
    val sort: Int
  ) : NavDirections {
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putParcelableArray("images", this.images)
      result.putString("selectedId", this.selectedId)
      result.putInt("sort", this.sort)
      return result
    }

    override fun getActionId(): Int = R.id.action_folderFragment_to_imageFragment
  }

  companion object {
    fun actionFolderFragmentToCompareFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_folderFragment_to_compareFragment)

    fun actionFolderFragmentToImageFragment(
      images: Array<ImageItem>,
      selectedId: String,
      sort: Int
    ): NavDirections = ActionFolderFragmentToImageFragment(images, selectedId, sort)
  }
}
