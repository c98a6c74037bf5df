/*
 * A gallery header maps a float rating category to one of six integer constants, or to NOT_RATED
 * when the category is out of range.
 */
package app.dorsano.models

import app.dorsano.adapters.EMOJI_ITEM_TYPE

const val ONE = 0x1F631
const val TWO = 0x1F622
const val THREE = 0x1F642
const val FOUR = 0x1F60E
const val FIVE = 0x1F929
const val NOT_RATED = 0x1F634


class EmojiHeaderItem : GalleryItem {
    var isNotRated = false
    var floatCategory: Float = 0.0f

    override fun getType(): Int {
        return EMOJI_ITEM_TYPE
    }

    // The stored value is ignored; the emoji is always derived from floatCategory
    var emojiCategory: Int = 0
        get() {
            // toInt truncates, so 3.9 gives THREE, while 0, negatives and values from 6 up give
            // NOT_RATED.
            return when(floatCategory.toInt()) {
                1 -> ONE
                2 -> TWO
                3 -> THREE
                4 -> FOUR
                5 -> FIVE
                else -> NOT_RATED
            }
        }


}
