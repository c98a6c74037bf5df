/*
 * Interface through which a screen drives selection, checkbox display and hide mode on its list
 * adapter.
 */
package app.dorsano.adapters

import app.dorsano.models.ImageItem

interface GalleryAdapter {
    fun getSelectedImages(): MutableList<ImageItem>
    fun deselectAll()
    fun showAllCheckBoxes(isShow: Boolean)
    fun isShowAllCheckBoxes():Boolean
    fun isHideMode(isHide:Boolean)




}
