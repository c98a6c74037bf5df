/*
 * Builds the navigation directions from the compare screen to the image screen. The companion
 * factory wraps its three values in a private data class. That class's getArguments packs them
 * into a fresh Bundle under the keys "images", "selectedId" and "sort", which the destination must
 * read under the same names. The private constructor leaves the factory as the only way in.
 */
package app.dorsano.fragments

import android.os.Bundle
import androidx.navigation.NavDirections
import app.dorsano.R
import app.dorsano.models.ImageItem

class CompareFragmentDirections private constructor() {
    /**
     * As a data class holding an array, its equals and hashCode compare images by reference, not
     * by content.
     */
    private data class ActionCompareFragmentToImageFragment(
        val images: Array<ImageItem>,
        val selectedId: String,
        val sort: Int

    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_compareFragment_to_imageFragment

        /**
         * Each call returns a new Bundle built from the stored values.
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
        fun actionCompareFragmentToImageFragment(
            images: Array<ImageItem>,
            selectedId: String,
            sort: Int
        ): NavDirections =
            ActionCompareFragmentToImageFragment(
                images,
                selectedId,
                sort
            )
    }
}
