/*
 * Adapter callbacks for selection state, selected count, opening an item and premium.
 */
package app.dorsano.view.listeners

import app.dorsano.models.ImageItem

interface IPlayerAdapterListener {

    fun setSelectState()
    fun selectedCount(count: Int)
    fun openItem(imageItem: ImageItem)
    fun onPremiumClicked()

}
