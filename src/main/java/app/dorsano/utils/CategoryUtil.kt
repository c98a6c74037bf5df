package app.dorsano.utils

/**
 * Bounds of the scale used by ratingToCategory: maxRate maps to 5 and minRate maps to 1.
 */
const val MAX_CATEGORY = 5
const val MIN_CATEGORY = 1

class CategoryUtil(val minRate: Float, val maxRate: Float){

    // Maps a rating linearly onto the MIN_CATEGORY..MAX_CATEGORY range
    fun ratingToCategory(currentRating: Float): Float {
        // Example: minRate 1000, maxRate 2000 maps ratings 2000, 1500 and 1000 to 5, 3 and 1.
        // Equal bounds divide by zero and give Infinity or NaN, not an exception.
        return (((MAX_CATEGORY.toFloat()-MIN_CATEGORY.toFloat())/(maxRate-minRate)) * (currentRating-maxRate)
                + MAX_CATEGORY.toFloat())
    }
}
