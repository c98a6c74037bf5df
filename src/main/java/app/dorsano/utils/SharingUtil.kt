package app.dorsano.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

import app.dorsano.models.ImageItem

/**
 * Shares photos by their content URIs through the system chooser.
 */
class SharingUtil(val context: Context) {

    fun shareImage(imageItem: ImageItem) {
        val intent = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, imageItem.uri)
        share(intent)
    }

    fun shareImages(imageItems: List<ImageItem>) {
        val uris = ArrayList<Uri>(imageItems.map { it.uri })
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        share(intent)
    }

    private fun share(intent: Intent) {
        intent.type = "image/*"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, null))
    }
}
