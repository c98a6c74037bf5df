/*
 * Builds the pair of frame-sized bitmaps that a compare view draws, from two source images and a
 * horizontal touch position. At construction, each source is center-cropped when it is relatively
 * taller than the frame, then scaled to the frame width. scaleBitmaps turns x into a fraction
 * stored in currentPercentage, and every helper branches on that fraction. Equal-sized inputs get
 * fixed, cached composites. Otherwise one image is scaled as the major one, whose height grows
 * from its full-width height at the frame edge to the frame height at the middle; the other, the
 * minor one, copies that height through majorImageHeight, so the major one must be scaled first.
 */
package app.dorsano.view.custom_views.compare_view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint

/**
 * Threshold on the cursor fraction; a cursor at exactly 0.5 still counts as the left half, so the
 * second image is then the major one.
 */
internal const val HALF_VIEW_ZONE = 0.5

/**
 * width and height are the frame size in pixels; the property initializers below already crop and
 * scale both sources, so construction allocates the full-width copies.
 */
class BitmapProcessor(
    val width: Int,
    val height: Int,
    firstOriginalBitmap: Bitmap,
    secondOriginalBitmap: Bitmap,
) {
    /**
     * A source is cropped only when its aspect is below the frame's, which keeps its full-width
     * copy at most about height pixels tall.
     */
    private val firstNormalizedBitmap: Bitmap = normalizeIfNeeded(firstOriginalBitmap)
    private val secondNormalizedBitmap: Bitmap = normalizeIfNeeded(secondOriginalBitmap)

    /**
     * Normalized source scaled to exactly width pixels wide; every scale step resizes this copy
     * again, and its height is what the major image shrinks to at the frame edges.
     */
    private val firstAllBitmap = createAllWidthBitmap(firstNormalizedBitmap)
    private val secondAllBitmap = createAllWidthBitmap(secondNormalizedBitmap)

    /**
     * Backing field for whiteWidthHeight, created on first use.
     */
    private var whiteWidthHeightBitmap: Bitmap? = null
    /**
     * Passed as the filter flag to every createScaledBitmap call; nothing in the class reassigns
     * it.
     */
    private var filter = false
    /**
     * Cursor fraction in 0..1, set by scaleBitmaps and read by isHalfOrLess and both height
     * calculations.
     */
    private var currentPercentage = 0f
    /**
     * Height of the major image from the current call, written by scaleFirstAsMajor or
     * scaleSecondAsMajor and read by the minor scalers; it stays 0 until a call reaches the
     * unequal-size branch.
     */
    private var majorImageHeight = 0

    /**
     * Composites for equal-sized inputs, built once and reused on every later call.
     */
    private var firstOverlaid: Bitmap? = null
    private var secondOverlaid: Bitmap? = null

    /**
     * Results of the last unequal-size call; a step whose size check fails leaves the previous
     * value in place.
     */
    private var firstScaledBitmap: Bitmap? = null
    private var secondScaledBitmap: Bitmap? = null

    /**
     * Frame-sized white background shared by most overlays, created lazily and kept for the
     * object's lifetime.
     */
    private val whiteWidthHeight: Bitmap
        get() {
            if (whiteWidthHeightBitmap == null) {
                whiteWidthHeightBitmap = createWhiteBitmap(width, height)
            }
            return whiteWidthHeightBitmap!!
        }

    /**
     * Нормализуем картинку: если высота картинки
     * превышает высоту фрейма - обрезаем
     */
    private fun normalizeIfNeeded(bitmap: Bitmap): Bitmap {
        val bitAspect = bitmap.width.toFloat() / bitmap.height.toFloat()
        val frameAspect = width.toFloat() / height.toFloat()

        // Example: frame 1000x500 (aspect 2) and an 800x800 photo (aspect 1) give newPhotoHeight
        // 400 and a crop from y 200, keeping the middle 800x400 band.
        return if (bitAspect < frameAspect) {
            val newPhotoHeight = (bitmap.width / frameAspect).toInt()
            Bitmap.createBitmap(
                bitmap,
                0,
                (bitmap.height - newPhotoHeight) / 2,
                bitmap.width,
                newPhotoHeight
            )
        } else {
            bitmap
        }
    }

    /**
     * Получаем позицию курсора в процентах
     * относительно ширины фрейма
     */
    private fun percentagePosition(
        x: Int
    ): Float {
        // Example: with width 1000, x 250 gives 0.25.
        val percent = x.toFloat() / width.toFloat()

        // An x left of the frame gives 0 and an x past the frame width gives 1.
        return percent.coerceIn(0f, 1f)
    }

    /**
     * Курсор находится в левой половине
     * фрейма
     */
    private fun isHalfOrLess(): Boolean = currentPercentage <= HALF_VIEW_ZONE

    /**
     * Масштабируем картинки
     * в соответствии с высотой и
     * шириной фрейма и шириной самой картинки
     */
    fun scaleBitmaps(x: Int): ScaledBitmaps {
        currentPercentage = percentagePosition(x)

        // Equal normalized sizes skip all zooming; currentPercentage is updated but
        // majorImageHeight is not.
        if (firstNormalizedBitmap.width == secondNormalizedBitmap.width && firstNormalizedBitmap.height == secondNormalizedBitmap.height) {
            // Берем просто оверлай, если они одинаковые
            return ScaledBitmaps(
                firstBitmap = overlayFirstImage(),
                secondBitmap = overlaySecondImage()
            )
        } else {
            // At or below the middle the second image is major, above it the first; the major one
            // runs first because the minor scaler reads the majorImageHeight it writes.
            if (isHalfOrLess()) {
                scaleSecondBitmap()
                scaleFirstBitmap()
            } else {
                scaleFirstBitmap()
                scaleSecondBitmap()
            }

            // If a normalized bitmap has zero width or height on the first call, its field stays
            // null and the assertion throws.
            return ScaledBitmaps(
                firstBitmap = firstScaledBitmap!!,
                secondBitmap = secondScaledBitmap!!
            )
        }
    }

    /**
     * В зависимости от положения курсора
     * просчитываем больше фото или меньше
     * фрейма
     */
    private fun scaleFirstBitmap() {
        if (isHalfOrLess()) {
            scaleFirstAsMinor()
        } else {
            scaleFirstAsMajor()
        }
    }

    private fun scaleSecondBitmap() {
        if (isHalfOrLess()) {
            scaleSecondAsMajor()
        } else {
            scaleSecondAsMinor()
        }
    }

    /**
     * Scales the first image to the major image's height at its own aspect, keeps at most width
     * columns from the left and pins it to the left of the white frame, centered vertically.
     */
    private fun scaleFirstAsMinor() {
        if (firstNormalizedBitmap.width > 0 && firstNormalizedBitmap.height > 0) {
            val firstBitmapAspect = firstNormalizedBitmap.width.toFloat() / firstNormalizedBitmap.height.toFloat()
            val croppedHeight = majorImageHeight
            val uncroppedWidth = croppedHeight * firstBitmapAspect

            val scaledBitmap = Bitmap.createScaledBitmap(firstAllBitmap, uncroppedWidth.toInt(), croppedHeight, filter)
            val croppedBitmap = Bitmap.createBitmap(
                scaledBitmap,
                0,
                0,
                if (width > scaledBitmap.width) scaledBitmap.width else width,
                majorImageHeight
            )

            firstScaledBitmap = overlayLeft(whiteWidthHeight, croppedBitmap)
        }
    }

    /**
     * Same as the first image's minor step, but pinned to the frame's right edge.
     */
    private fun scaleSecondAsMinor() {
        if (secondNormalizedBitmap.width > 0 && secondNormalizedBitmap.height > 0) {
            val secondBitmapAspect = secondNormalizedBitmap.width.toFloat() / secondNormalizedBitmap.height.toFloat()
            val croppedScaledBitmap = scaleMinor(secondBitmapAspect)
            val croppedUnScaledBitmap =
                cropMinor(croppedScaledBitmap, if (width > croppedScaledBitmap.width) croppedScaledBitmap.width else width)

            secondScaledBitmap = overlayRight(whiteWidthHeight, croppedUnScaledBitmap)
        }
    }

    /**
     * Example: majorImageHeight 650 and aspect 1.6 give 1040, truncated to an int.
     */
    private fun calcMinorWidth(aspect: Float) = (majorImageHeight * aspect).toInt()

    private fun scaleMinor(aspect: Float): Bitmap {
        return Bitmap.createScaledBitmap(
            secondAllBitmap,
            calcMinorWidth(aspect),
            majorImageHeight,
            filter
        )
    }

    /**
     * Обрезаем вторую меньшую
     * по сравнению с фреймом картинку
     */
    private fun cropMinor(croppedScaled: Bitmap, bitmapWidth: Int): Bitmap {
        // Keeps the left bitmapWidth columns at the major height; callers pass the smaller of
        // width and the scaled width, so the crop stays inside the bitmap.
        return Bitmap.createBitmap(
            croppedScaled,
            0,
            0,
            bitmapWidth,
            majorImageHeight
        )
    }


    /**
     * Runs only above the middle: height comes from calcFirstBitmapHeight, width follows the
     * normalized aspect, and the crop keeps at most width columns from the left.
     */
    private fun scaleFirstAsMajor() {
        if (firstNormalizedBitmap.width > 0 && firstNormalizedBitmap.height > 0) {
            val firstBitmapAspect = firstNormalizedBitmap.width.toFloat() / firstNormalizedBitmap.height.toFloat()
            val croppedHeight = calcFirstBitmapHeight(firstAllBitmap)
            val uncroppedWidth = croppedHeight * firstBitmapAspect

            val croppedScaledBitmap = scaleMajor(uncroppedWidth.toInt(), croppedHeight)
            val croppedUnScaledBitmap = cropMajor(
                croppedScaledBitmap,
                if (width > croppedScaledBitmap.width) croppedScaledBitmap.width else width,
                croppedHeight
            )

            /**
             * Нужно для того, чтобы узнать высоту
             * первой картинки, если она меньше экрана.
             * Высота второй картинки будет зависеть от этого
             */
            majorImageHeight = croppedUnScaledBitmap.height

            firstScaledBitmap = overlayLeft(whiteWidthHeight, croppedUnScaledBitmap)
        }
    }

    /**
     * Масштабируем MajorBitmap
     * до заданных ширины и высоты
     */
    private fun scaleMajor(croppedWidth: Int, croppedHeight: Int): Bitmap {
        return Bitmap.createScaledBitmap(
            firstAllBitmap,
            croppedWidth,
            croppedHeight,
            filter
        )
    }

    private fun cropMajor(croppedScaled: Bitmap, finalWidth: Int, croppedHeight: Int): Bitmap {
        return Bitmap.createBitmap(
            croppedScaled,
            0,
            0,
            finalWidth,
            croppedHeight
        )
    }

    /**
     * Runs only at or below the middle. A scaled width below the frame width is pinned right on
     * the shared background; otherwise the crop is exactly frame-wide and is drawn on a new white
     * bitmap of that width and the frame height.
     */
    private fun scaleSecondAsMajor() {
        if (secondNormalizedBitmap.width > 0 && secondNormalizedBitmap.height > 0) {
            val secondBitmapAspect = secondNormalizedBitmap.width.toFloat() / secondNormalizedBitmap.height.toFloat()
            val croppedHeight = calcSecondBitmapHeight(secondAllBitmap)
            val uncroppedWidth = croppedHeight * secondBitmapAspect

            val scaledBitmap = Bitmap.createScaledBitmap(secondAllBitmap, uncroppedWidth.toInt(), croppedHeight, filter)
            val croppedBitmap = Bitmap.createBitmap(
                scaledBitmap,
                0,
                0,
                if (width > scaledBitmap.width) scaledBitmap.width else width,
                croppedHeight
            )
            /**
             * Высота первой картинки будет зависеть от высоты второй картинки.
             * Чтобы они всегда вместе были по центру
             */
            majorImageHeight = croppedBitmap.height

            /**
             * Накладываем фотку на белый фон
             * либо влево либо вправо
             * в зависимости от ширины
             * сравнительно с шириной фрейма
             */
            secondScaledBitmap =
                if (uncroppedWidth.toInt() < width) overlayRight(whiteWidthHeight, croppedBitmap)
                else overlayLeft(createWhiteBitmap(croppedBitmap.width, height), croppedBitmap)
        }
    }

    private fun startPixelHorizontal(bitmap: Bitmap): Int = if (isHalfOrLess()) {
        (bitmap.width * currentPercentage).toInt()
    } else {
        bitmap.width / 2
    }

    private fun startPixelVertical(bitmap: Bitmap): Int =
        if (bitmap.width > width) ((bitmap.width - width).toFloat() / 2).toInt()
        else 0

    /**
     * Example: height 800, a 500-pixel-high full-width copy and fraction 0.25 give availableHeight
     * 300, factor 0.5 and 650; fraction 0 gives 500 and 0.5 gives 800. Above the middle it returns
     * height.
     */
    private fun calcSecondBitmapHeight(bitmap: Bitmap): Int {
        return if (isHalfOrLess()) {
            val availableHeight = height - bitmap.height
            (height - availableHeight * (1 - 2 * currentPercentage)).toInt()
        } else {
            height
        }
    }

    /**
     * Mirror of calcSecondBitmapHeight: percent maps fractions 0.5..1 onto 0..1, so with height
     * 800 and a 500-pixel copy, 0.75 gives 650 and 1 gives 500.
     */
    private fun calcFirstBitmapHeight(bitmap: Bitmap): Int {
        return if (isHalfOrLess()) {
            height
        } else {
            val percent = ((currentPercentage * 100) - 50) * 0.02
            val difference = height - bitmap.height
            return (height - (difference.toFloat() * percent)).toInt()
        }
    }

    /**
     * Builds a full-width copy, pins it left and centers it vertically on a new frame-sized white
     * bitmap; the result is cached, so later calls reuse it.
     */
    private fun overlayFirstImage(): Bitmap {
        if (firstOverlaid == null) {
            val allBitmap = createAllWidthBitmap(firstNormalizedBitmap)
            firstOverlaid = overlayLeft(createWhiteBitmap(width, height), allBitmap)
        }
        return firstOverlaid!!
    }

    private fun overlaySecondImage(): Bitmap {
        if (secondOverlaid == null) {
            val allBitmap = createAllWidthBitmap(secondNormalizedBitmap)
            secondOverlaid = overlayLeft(createWhiteBitmap(width, height), allBitmap)
        }
        return secondOverlaid!!
    }

    /**
     * Example: an 800x400 bitmap with width 1000 becomes 1000x500.
     */
    private fun createAllWidthBitmap(croppedScaled: Bitmap): Bitmap {
        val aspect = croppedScaled.width.toFloat() / croppedScaled.height.toFloat()
        return Bitmap.createScaledBitmap(croppedScaled, width, (width / aspect).toInt(), filter)
    }

    /**
     * Opaque white ARGB_8888 bitmap of the given size; the parameters shadow the frame size.
     */
    private fun createWhiteBitmap(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            color = Color.WHITE
        }
        canvas.drawRect(0F, 0F, width.toFloat(), height.toFloat(), paint)
        return bitmap
    }

    /**
     * The result takes the background's size and config; the foreground is drawn at x 0 and
     * centered with integer division, so 800 and 650 give y 75, and anything past the edges is
     * clipped.
     */
    private fun overlayLeft(
        background: Bitmap,
        foreground: Bitmap
    ): Bitmap {
        val overlay = Bitmap.createBitmap(background.width, background.height, background.config)
        val canvas = Canvas(overlay)
        canvas.drawBitmap(background, Matrix(), null)
        canvas.drawBitmap(foreground, 0F, ((background.height - foreground.height) / 2).toFloat(), null)
        return overlay
    }

    /**
     * x is background width minus foreground width, so the right edges meet; 1000 and 700 give x
     * 300.
     */
    private fun overlayRight(
        background: Bitmap,
        foreground: Bitmap
    ): Bitmap {
        val overlay = Bitmap.createBitmap(background.width, background.height, background.config)
        val canvas = Canvas(overlay)
        canvas.drawBitmap(background, Matrix(), null)
        canvas.drawBitmap(
            foreground,
            (background.width - foreground.width).toFloat(),
            ((background.height - foreground.height) / 2).toFloat(),
            null
        )
        return overlay
    }


}
