/*
 * Carries the folder screen's two navigation arguments, a path string and an all-folder flag, to
 * and from a Bundle under the keys "path" and "isAllFolder". toBundle and fromBundle use the same
 * keys, so a renamed key must change in both.
 */
package app.dorsano.fragments

import android.os.Bundle

import androidx.navigation.NavArgs

data class FolderFragmentArgs(
  val path: String,
  val isAllFolder: Boolean
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("path", this.path)
    result.putBoolean("isAllFolder", this.isAllFolder)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): FolderFragmentArgs {
      bundle.classLoader = FolderFragmentArgs::class.java.classLoader
      // Both arguments are required: a missing key, or a path key that holds null, throws
      // IllegalArgumentException instead of falling back to a default.
      val __path : String?
      if (bundle.containsKey("path")) {
        __path = bundle.getString("path")
        if (__path == null) {
          throw IllegalArgumentException("Argument \"path\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"path\" is missing and does not have an android:defaultValue")
      }
      val __isAllFolder : Boolean
      if (bundle.containsKey("isAllFolder")) {
        __isAllFolder = bundle.getBoolean("isAllFolder")
      } else {
        throw IllegalArgumentException("Required argument \"isAllFolder\" is missing and does not have an android:defaultValue")
      }
      return FolderFragmentArgs(__path, __isAllFolder)
    }
  }
}
