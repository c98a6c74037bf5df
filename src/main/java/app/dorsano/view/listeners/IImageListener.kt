/*
 * Callbacks for images: a clicked ImageItem, or the premium entry.
 */
package app.dorsano.view.listeners

import app.dorsano.models.ImageItem

interface IImageListener {

    fun onPremiumClicked()
    fun onImageClicked(imageItem: ImageItem)

}
