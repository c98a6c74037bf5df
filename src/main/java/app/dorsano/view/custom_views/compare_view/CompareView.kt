/*
 * Shows two images split by a draggable pointer, with the second image drawn only to the right of
 * it. setup must run first: it builds the BitmapProcessor from the view's current size, puts the
 * pointer touch handler in place and registers a layout listener that centres the split once.
 * Dragging calls moveVisibleZone directly and notifies the listener. Releasing calls moveToZone,
 * which animates the pointer to a zone and calls moveVisibleZone on each frame. bitmapProcessor
 * and image2Bitmap are shared between these paths, and both are cleared on detach.
 */
package app.dorsano.view.custom_views.compare_view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import app.dorsano.R
import app.dorsano.view.custom_views.AliasingDrawableWrapper

import kotlin.math.roundToInt

/**
 * An image/camera view to compare our images
 * Uses:
 * {@link BitmapProcessor} to scale visible bitmap
 * According to scaled bitmaps scales secondary background view
 */
class CompareView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {
    var pointerListener: ICompareViewListener? = null
    /**
     * Stays null until setup gets two bitmaps and a listener, and moveVisibleZone dereferences it
     * with !!, so a successful setup is a precondition for any move.
     */
    private var bitmapProcessor: BitmapProcessor? = null
    /**
     * Holds the latest scaled second bitmap, which moveVisibleZone crops to draw the right-hand
     * part.
     */
    var image2Bitmap: Bitmap? = null
    /**
     * setup copies its second bitmap into image2Bitmap only while this is 0 (the default) or -1.
     */
    var mInputImageForBitmap = 0

    /**
     * post defers the measuring until layout has settled. The visibility check makes the initial
     * centring run only while the container is still hidden and has a nonzero height.
     */
    private var globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            findViewById<RelativeLayout>(R.id.imagesContainer).post {
                val containerWidth: Int = findViewById<RelativeLayout>(R.id.imagesContainer).width
                val containerHeight: Int = findViewById<RelativeLayout>(R.id.imagesContainer).height

                if (containerHeight > 0 && findViewById<RelativeLayout>(R.id.imagesContainer).visibility != VISIBLE) {
                    // Centres the split, for example at 540 for a 1080 px wide container.
                    moveVisibleZone(containerWidth / 2, true)
                    findViewById<RelativeLayout>(R.id.imagesContainer).visibility = VISIBLE
                }
            }
        }
    }

    fun setup(firstBitmap: Bitmap?, secondBitmap: Bitmap?, pointerListener: ICompareViewListener?) {
        findViewById<AppCompatImageView>(R.id.pointer).setImageDrawable(
            AliasingDrawableWrapper(
                context.getDrawable(
                    R.drawable.pointer
                )
            )
        )
        // If any of the three is null, both images are cleared and no touch handler is installed.
        if (firstBitmap != null && secondBitmap != null && pointerListener != null) {
            bitmapProcessor = BitmapProcessor(
                width,
                height,
                firstBitmap,
                secondBitmap
            )
        } else {
            bitmapProcessor = null
            findViewById<AppCompatImageView>(R.id.firstImage).setImageBitmap(null)
            findViewById<AppCompatImageView>(R.id.secondImage).setImageBitmap(null)
            return
        }

        if (mInputImageForBitmap == 0 || mInputImageForBitmap == -1) {
            image2Bitmap = secondBitmap
        }
        findViewById<AppCompatImageView>(R.id.firstImage).setImageBitmap(firstBitmap)
        findViewById<AppCompatImageView>(R.id.secondImage).setImageBitmap(secondBitmap)
        this.pointerListener = pointerListener
        // Uses rawX, the screen coordinate, as the pointer position.
        val onTouchListener = OnTouchListener { _: View?, event: MotionEvent ->
            val x = event.rawX.toInt()
            when (event.action) {
                MotionEvent.ACTION_UP -> moveToZone(x)
                MotionEvent.ACTION_MOVE -> {
                    moveVisibleZone(x, true)
                    if (this@CompareView.pointerListener != null) {
                        pointerListener.onPointerMoving(x)
                    }
                }
            }
            // Returning true consumes every event, including ACTION_DOWN, so the later MOVE and UP
            // events keep arriving.
            true
        }
        findViewById<AppCompatImageView>(R.id.pointer).setOnTouchListener(onTouchListener)
        findViewById<RelativeLayout>(R.id.imagesContainer).viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * The animation moves the pointer's left edge. Each frame adds half the pointer width to get
     * back to its centre and redraws with shouldMovePointer false, so the drawing does not fight
     * the animation.
     */
    private fun moveToZone(x: Int) {
        val zoneX = detectZoneCoordinates(x)
        val pointerHalfWidth = resources.getDimension(R.dimen.pointer_width) / 2

        findViewById<AppCompatImageView>(R.id.pointer)
            .animate()
            .setUpdateListener {
                val xCoordinate = findViewById<AppCompatImageView>(R.id.pointer).x + pointerHalfWidth
                moveVisibleZone(xCoordinate.toInt(), false)
            }
            .x(zoneX)
    }

    /**
     * Uses integer math, so for example x = 270 with width 1080 gives 25.
     */
    private fun percentPosition(x: Int): Int {
        return (x * 100) / width
    }

    /**
     * Returns a left-edge x for the pointer. Below 30% the pointer centre lands 3 px inside the
     * left edge, above 70% the centre sits on the right edge, and otherwise it sits at the middle.
     * For example, x = 900 in a 1080 view gives 83%, so the result is 1080 minus half the pointer
     * width.
     */
    private fun detectZoneCoordinates(x: Int): Float {
        val pointerHalfWidth = resources.getDimension(R.dimen.pointer_width) / 2
        val percent = percentPosition(x)
        val viewWidth = width
        return if (percent < 30) {
            -1 * pointerHalfWidth + 3
        } else if (percent > 70) {
            (viewWidth - pointerHalfWidth)
        } else {
            val middleX = viewWidth / 2
            middleX - pointerHalfWidth
        }
    }

    private fun movePointer(sliderX: Int) {
        findViewById<AppCompatImageView>(R.id.pointer).x = sliderX.toFloat()
    }

    /**
     * Scales both images for the given position and redraws the second image
     * clipped to the area right of that position.
     */
    fun moveVisibleZone(xCoordinate: Int, shouldMovePointer: Boolean) {
        // xCoordinate is the pointer centre; subtracting half the pointer width gives its left
        // edge.
        val xOriginal = xCoordinate - resources.getDimension(R.dimen.pointer_width) / 2
        if (shouldMovePointer) {
            movePointer(xOriginal.toInt())
        }

        val scaledBitmaps = bitmapProcessor!!.scaleBitmaps(xCoordinate)
        findViewById<AppCompatImageView>(R.id.firstImage).setImageBitmap(scaledBitmaps.firstBitmap)
        findViewById<AppCompatImageView>(R.id.secondImage).setImageBitmap(scaledBitmaps.secondBitmap)
        image2Bitmap = scaledBitmaps.secondBitmap

        // Turns the left edge back into the centre, as a Float, to serve as the split line.
        val xPos = xOriginal.toInt() + resources.getDimension(R.dimen.pointer_width) / 2
        // Maps a view x to a bitmap column. For example, xPos 540 in a 1080 view with a 540 px
        // bitmap gives column 270.
        val x = scaleFunction(xPos.toInt(), 0.0, width.toDouble(), 0.0, image2Bitmap!!.width.toDouble())
        // A new transparent bitmap the size of the second image view is made on every call.
        val secondBackgroundPicture = Bitmap.createBitmap(
            findViewById<AppCompatImageView>(R.id.secondImage).width,
            findViewById<AppCompatImageView>(R.id.secondImage).height, Bitmap.Config.ARGB_8888
        )
        val mCanvas = Canvas(secondBackgroundPicture)
        val mPaint = Paint()
        mPaint.style = Paint.Style.FILL_AND_STROKE
        mPaint.strokeWidth = resources.getDimension(R.dimen.stroke_width)
        // The source crop runs from the mapped column to the bitmap's right edge at full height,
        // so it lines up with the destination that starts at the split line.
        val intRect = Rect(
            x,
            0,
            image2Bitmap!!.width,
            image2Bitmap!!.height
        )

        val imageWidth = image2Bitmap!!.width
        val imageHeight = image2Bitmap!!.height
        // Fits the image to the view width and centres it vertically. For example, a 2000x1000
        // bitmap in a 1000x800 view gives viewHeight 500 and emptyImageHeight 150.
        val imageProportion = imageWidth.toDouble() / imageHeight.toDouble()
        val viewHeight: Double = findViewById<AppCompatImageView>(R.id.secondImage).width
            .toDouble() / imageProportion

        val emptyImageHeight: Double = (findViewById<AppCompatImageView>(R.id.secondImage).height
            .toDouble() / 2L) - (viewHeight / 2L)
        val intRectF = RectF(
            xPos,
            emptyImageHeight.toFloat(),
            findViewById<AppCompatImageView>(R.id.secondImage).width.toFloat(),
            ((emptyImageHeight.toInt() + viewHeight.toInt()).toFloat())

        )
        mPaint.isAntiAlias = true
        mPaint.color = ContextCompat.getColor(context, R.color.secondary)
        // Fills the destination band with the secondary colour first, because SRC_IN then keeps
        // bitmap pixels only where that fill exists.
        mCanvas?.drawRect(intRectF, mPaint)
        mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        mCanvas?.drawBitmap(image2Bitmap!!, intRect, intRectF, mPaint)
        findViewById<AppCompatImageView>(R.id.secondImage)
            .setImageBitmap(secondBackgroundPicture)
    }

    /**
     * Scale a point coordinates
     */
    private fun scaleFunction(
        xCoordinate: Int,
        xMin: Double,
        xMax: Double,
        newMin: Double,
        newMax: Double,
    ): Int {
        // Normalises the input to a 0 to 1 fraction; a zero range gives 0, which maps to newMin.
        val range = xMax - xMin
        val x: Double = if (range != 0.0) (xCoordinate - xMin) / range else 0.0

        // Interpolates linearly. For example, 540 in 0 to 1080 gives 0.5, which maps to 270 when
        // newMax is 540.
        return ((newMin * (1.0 - x)).roundToInt() + newMax * x).toInt()
    }

    /**
     * Drops the listener, bitmaps and processor, and unhooks the touch and layout listeners, so a
     * detached view no longer reacts to layout passes or touches.
     */
    override fun onDetachedFromWindow() {
        if (pointerListener != null) {
            pointerListener = null
        }
        if (image2Bitmap != null) {
            image2Bitmap = null
        }
        if (findViewById<AppCompatImageView>(R.id.pointer) != null) {
            findViewById<AppCompatImageView>(R.id.pointer).setOnTouchListener(null)
        }
        if (bitmapProcessor != null) {
            bitmapProcessor = null
        }
        if (findViewById<RelativeLayout>(R.id.imagesContainer).viewTreeObserver != null) {
            findViewById<RelativeLayout>(R.id.imagesContainer).viewTreeObserver.removeOnGlobalLayoutListener(
                globalLayoutListener
            )
        }
        super.onDetachedFromWindow()
    }
}
