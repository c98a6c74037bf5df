package app.dorsano.models

import app.dorsano.adapters.RATE_ITEM_TYPE

/**
 *
 * Rate header
 */
class RateHeaderItem(val rate: Int) : GalleryItem {

    /**
     * RATE_ITEM_TYPE separates rate headers from date, image and emoji items.
     */
    override fun getType(): Int {
        return RATE_ITEM_TYPE
    }

    var isNotRated: Boolean = false

}
