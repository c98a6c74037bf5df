/*
 * Builds the navigation actions from the main screen: one to the gallery with no arguments, and
 * one to the folder screen that packs a path and an isAllFolder flag under the keys "path" and
 * "isAllFolder". Since the constructor is private, callers use only the companion factories.
 */
package app.dorsano.fragments

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import app.dorsano.R

class MainFragmentDirections private constructor() {
	private data class ActionMainFragmentToFolderFragment(val path: String,
					val isAllFolder: Boolean) : NavDirections {
		override fun getActionId(): Int = R.id.action_mainFragment_to_folderFragment

		override fun getArguments(): Bundle {
			val result = Bundle()
			result.putString("path", this.path)
			result.putBoolean("isAllFolder", this.isAllFolder)
			return result
		}
	}

	companion object {
		fun actionMainFragmentToGalleryFragment(): NavDirections =
						ActionOnlyNavDirections(R.id.action_mainFragment_to_galleryFragment)

		fun actionMainFragmentToFolderFragment(path: String, isAllFolder: Boolean): NavDirections =
						ActionMainFragmentToFolderFragment(path, isAllFolder)
	}
}
