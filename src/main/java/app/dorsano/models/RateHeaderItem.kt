package app.dorsano.models

/**
 *
 * Rate header
 */
class RateHeaderItem(val rate: Int) : GalleryItem {

    /**
     * Type 2 separates rate headers from date, image and emoji items.
     */
    override fun getType(): Int {
        return 2
    }

    var isNotRated: Boolean = false

}
