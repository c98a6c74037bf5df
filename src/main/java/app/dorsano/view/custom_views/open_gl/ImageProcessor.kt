package app.dorsano.view.custom_views.open_gl

class ImageProcessor(
    private val screenWidth: Int, private val screenHeight: Int,
    private val imageWidth: Int, private val imageHeight: Int
) {

    /**
     * Position 50 gives screenHeight; 0 and 100 both give screenWidth * imageHeight / imageWidth,
     * blending linearly between. getWidthPercentage mirrors this for width.
     */
    fun getHeightPercentage(position: Int) =
        (if (position > 50) (100 - position) / 50f * screenHeight
        else position / 50f * screenHeight) +
                (if (position > 50) (position - 50) / 50f * screenWidth * imageHeight / imageWidth
                else (50 - position) / 50f * screenWidth * imageHeight / imageWidth)

    fun getWidthPercentage(position: Int) =
        (if (position > 50) (100 - position) / 50f * screenHeight * imageWidth / imageHeight
        else position / 50f * screenHeight * imageWidth / imageHeight) +
                (if (position > 50) (position - 50) / 50f * screenWidth
                else (50 - position) / 50f * screenWidth)


}
