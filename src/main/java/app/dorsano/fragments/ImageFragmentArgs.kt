/*
 * Carries the image array, the selected id and a sort value for the image screen, packing them
 * into a Bundle with toBundle and rebuilding them with fromBundle under the same three keys.
 * fromBundle is strict: each key must be present and the array and id non-null, or it throws
 * IllegalArgumentException.
 */
package app.dorsano.fragments

import android.os.Bundle
import androidx.navigation.NavArgs
import app.dorsano.models.ImageItem

@Suppress("unused")
data class ImageFragmentArgs(
	val images: Array<ImageItem>,
	val selectedId: String,
	val sort: Int
) : NavArgs {
	fun toBundle(): Bundle {
		val result = Bundle()
		result.putParcelableArray(IMAGES, images)
		result.putString(SELECTED_ID, selectedId)
		result.putInt(SORT, sort)
		return result
	}

	/**
	 * Hashes the array by its contents rather than its identity, then folds in selectedId and sort
	 * with the multiplier 31.
	 */
	override fun hashCode(): Int {
		var result = images.contentHashCode()
		result = 31 * result + selectedId.hashCode()
		result = 31 * result + sort
		return result
	}

	companion object {
		@JvmStatic
		fun fromBundle(bundle: Bundle): ImageFragmentArgs {
			// Sets the class loader so the ImageItem parcelables can be unmarshalled from the
			// bundle.
			bundle.classLoader = ImageFragmentArgs::class.java.classLoader
			val __images: Array<ImageItem>
			if (bundle.containsKey(IMAGES)) {
				// The bundle hands back a Parcelable array, so each element is cast to ImageItem
				// and copied into a typed array.
				__images = bundle.getParcelableArray(IMAGES)
					?.map { it as ImageItem }?.toTypedArray()
					?: throw IllegalArgumentException("Argument \"images\" is marked as non-null but was passed a null value.")
			} else {
				throw IllegalArgumentException("Required argument \"images\" is missing and does not have an android:defaultValue")
			}
			val __selectedId: String
			if (bundle.containsKey(SELECTED_ID)) {
				__selectedId = bundle.getString(SELECTED_ID)
					?: throw IllegalArgumentException("Argument \"selectedId\" is marked as non-null but was passed a null value.")
			} else {
				throw IllegalArgumentException("Required argument \"selectedId\" is missing and does not have an android:defaultValue")
			}
			val __sort: Int
			if (bundle.containsKey(SORT)) {
				__sort = bundle.getInt(SORT)
			} else {
				throw IllegalArgumentException("Required argument \"sort\" is missing and does not have an android:defaultValue")
			}
			return ImageFragmentArgs(__images, __selectedId, __sort)
		}
	}
}
