/*
 * Shows the two images of a tournament Game in one OpenGL view split by a draggable pointer, and
 * turns touches, double taps and a broadcast into votes through OpenGlCompareViewModel. onCreate
 * reads the game and mode from the arguments. onViewCreated wires the observers and touch handlers
 * and then loads both bitmaps into the view model; when isDataReady turns true, a GLRenderer and
 * GLSurfaceView are built from those bitmaps. Every pointer move or snap-animation frame passes
 * the pointer's center to GLRenderer.onSeek. clean, run from onDestroy, removes the observers,
 * receiver, listeners and bitmap references.
 */
package app.dorsano.fragments

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import app.dorsano.R
import app.dorsano.models.CompareMode
import app.dorsano.models.CompareViewState
import app.dorsano.models.ExifBitmap
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.utils.AnalyticUtil
import app.dorsano.utils.AnimationUtil
import app.dorsano.utils.ColorUtil
import app.dorsano.view.custom_views.DoubleTapLayout
import app.dorsano.view.custom_views.open_gl.GLRenderer
import app.dorsano.view.listeners.IOnComparedListener
import app.dorsano.view_models.OpenGlCompareViewModel
import app.dorsano.voting.tournament.Game
import app.dorsano.voting.tournament.GameStatus

import java.io.FileNotFoundException
import java.io.IOException

const val VOTE_BROADCAST: String = "vote"
const val COMPARISON: String = "comparison"
const val SHOW_SLIDER_ACTION_BROADCAST = "show slider action"
const val HIDE_SLIDER_BROADCAST = "hide slider"
const val COMPARISON_MODE = "comparison_mode"
const val TRANSITION_TIME: Long = 500

class OpenGlCompareFragment : Fragment() {

    private lateinit var viewModel: OpenGlCompareViewModel
    var listener: IOnComparedListener? = null
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; changeButtonColor
     * posts its color steps to it from a worker thread.
     */
    internal val handler = Handler()

    /**
     * Starts as an unstarted Thread, so isAlive is false and changeButtonColor can call interrupt
     * without a null check.
     */
    private var thread: Thread = Thread()
    internal var glRender: GLRenderer? = null

    private var voteBroadcastReceiver: BroadcastReceiver? = null
    private var stateObserver: Observer<CompareViewState>? = null
    private var dataReadyObserver: Observer<Boolean>? = null

    /**
     * Set only when arguments exist, so a fragment not built through newInstance throws
     * UninitializedPropertyAccessException on first use of the mode.
     */
    private lateinit var comparisonMode: CompareMode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(OpenGlCompareViewModel::class.java)

        arguments?.let {
            viewModel.game = it.getParcelable(KEY_GAME)
            // Only ordinal 0 maps to OLYMPIC_MODE, and a missing key also reads as 0; every other
            // ordinal becomes SWISS_MODE.
            comparisonMode = if (it.getInt(KEY_MODE) == 0)
                CompareMode.OLYMPIC_MODE
            else CompareMode.SWISS_MODE
        }

        // newInstance assigns listener before onCreate runs, so it reaches the view model here.
        viewModel.listener = listener

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.open_gl_compare_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The vote card starts disabled and is enabled by the delayed post 500 ms later, so a
        // touch in the first moments after the view appears cannot vote.
        disable()

        // The display size is stored before anything reads it, because the renderer,
        // percentPosition and zone snapping all divide by it or offset by it.
        val metrics = DisplayMetrics()
        val windowManager = requireActivity().windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        viewModel.displayWidth = metrics.widthPixels
        viewModel.displayHeight = metrics.heightPixels

        val animationUtil = AnimationUtil(requireContext())

        // Maps the state to the vote card. VOTE_RIGHT and VOTE_LEFT fade the card to the primary
        // color and set the active text color and the vote label, and in Olympic mode they also
        // show the card. Any other state, null included, gives a visible card with the secondary
        // color, inactive text and the tie label in Swiss mode, or hides the card with an empty
        // label in Olympic mode.
        stateObserver = object : Observer<CompareViewState> {
            override fun onChanged(state: CompareViewState?) {
                val text = requireView().findViewById<TextView>(R.id.buttonText)
                when (state) {
                    CompareViewState.VOTE_RIGHT -> {
                        if (comparisonMode == CompareMode.OLYMPIC_MODE) {
                            animationUtil.showView(requireView().findViewById(R.id.voteLayout))
                        }
                        changeButtonColor(true)
                        requireView().findViewById<TextView>(R.id.buttonText)
                            .setTextColor(resources.getColor(R.color.voteButtonColorActive, null))
                        val buttonText = getString(R.string.vote)
                        text.text = buttonText
                    }
                    CompareViewState.VOTE_LEFT -> {
                        if (comparisonMode == CompareMode.OLYMPIC_MODE) {
                            animationUtil.showView(requireView().findViewById(R.id.voteLayout))
                        }
                        changeButtonColor(true)
                        requireView().findViewById<TextView>(R.id.buttonText)
                            .setTextColor(resources.getColor(R.color.voteButtonColorActive, null))
                        val buttonText = getString(R.string.vote)
                        text.text = buttonText
                    }
                    else -> {
                        val buttonText = if (comparisonMode == CompareMode.SWISS_MODE) {
                            val voteLayout = requireView().findViewById<CardView>(R.id.voteLayout)
                            voteLayout.visibility = View.VISIBLE
                            changeButtonColor(false)
                            requireView().findViewById<TextView>(R.id.buttonText)
                                .setTextColor(
                                    resources.getColor(
                                        R.color.voteButtonColorInactive,
                                        null
                                    )
                                )
                            getString(R.string.tie)
                        } else {
                            animationUtil.dismissView(requireView().findViewById(R.id.voteLayout))
                            ""
                        }
                        text.text = buttonText
                    }
                }
            }
        }
        viewModel.state.observe(viewLifecycleOwner, stateObserver!!)

        dataReadyObserver = object : Observer<Boolean> {
            override fun onChanged(isReady: Boolean) {
                if (isReady) {
                    // Reads firstBitmap and secondBitmap at this moment, which loadBitmaps fills
                    // from the game's two image URIs.
                    glRender = GLRenderer(
                        requireContext(),
                        viewModel.displayWidth, viewModel.displayHeight,
                        viewModel.firstBitmap, viewModel.secondBitmap
                    )
                    val view = GLSurfaceView(requireContext())
                    // Request an OpenGL ES 2.0 context.
                    view.setEGLContextClientVersion(2)
                    // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
                    // stencil buffer.
                    view.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
                    view.setRenderer(glRender)

                    requireView().findViewById<DoubleTapLayout>(R.id.renderContainer)
                        .addView(view)

                    // Only Olympic mode takes double taps on the image. In SKIP state the tapped
                    // half picks the winner directly; in any other state the tap acts like the
                    // vote button.
                    if (comparisonMode == CompareMode.OLYMPIC_MODE) {
                        requireView().findViewById<DoubleTapLayout>(R.id.renderContainer)
                            .gestureDetector = GestureDetector(requireContext(), object :
                                GestureDetector.SimpleOnGestureListener() {
                                override fun onDown(p0: MotionEvent): Boolean {
                                    return true
                                }

                                override fun onDoubleTap(p0: MotionEvent): Boolean {
                                    if (viewModel.state.value == CompareViewState.SKIP) {
                                        val x = p0.x
                                        val displaySize = Point()
                                        (context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                                            .defaultDisplay.getSize(displaySize)
                                        // p0.x is relative to the render container and is compared
                                        // with half the display width. For example, a width of
                                        // 1080 and x of 400 gives 400 < 540, so the result is
                                        // WINNER1.
                                        if (x < displaySize.x / 2)
                                            viewModel.calcNewRating(GameStatus.WINNER1)
                                        else
                                            viewModel.calcNewRating(GameStatus.WINNER2)
                                    } else viewModel.buttonClick()
                                    return true
                                }
                            })
                    }

                    // The pointer's x is its left edge, so half its width is added to place the
                    // initial split at its horizontal center.
                    val pointerHalfWidth =
                        (resources.getDimension(R.dimen.pointer_width) / 2).toInt()
                    glRender!!.onSeek(
                        requireView().findViewById<AppCompatImageView>(R.id.pointer2).x.toInt() + pointerHalfWidth,
                        requireView().findViewById<AppCompatImageView>(R.id.pointer2).y.toInt()
                    )
                }
            }
        }
        viewModel.isDataReady.observe(viewLifecycleOwner, dataReadyObserver!!)

        loadBitmaps()

        Handler().postDelayed(object : Runnable {
            override fun run() {
                enable()
            }
        }, 500)

        // Drag handler for the pointer; it uses rawX and rawY, which are screen coordinates.
        val onTouchListener = object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                val x = event.rawX.toInt()
                val y = event.rawY.toInt()

                val pointerHalfWidth =
                    (resources.getDimension(R.dimen.pointer_width) / 2).toInt()
                val sharedPreferencesRepository = SharedPreferencesRepository(requireContext())
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        // Keeps the pointer centered under the finger. With a pointer width of 40
                        // and rawX of 300, the left edge goes to 280 and onSeek receives 280 + 20
                        // = 300.
                        val viewX =
                            (x - resources.getDimension(R.dimen.pointer_width) / 2).toInt()
                        requireView().findViewById<AppCompatImageView>(R.id.pointer2).x =
                            viewX.toFloat()
                        viewModel.compareListener?.onPointerMoving(x)

                        if (glRender != null) glRender!!.onSeek(
                            requireView().findViewById<AppCompatImageView>(R.id.pointer2).x.toInt() + pointerHalfWidth,
                            requireView().findViewById<AppCompatImageView>(R.id.pointer2).y.toInt()
                        )
                    }
                    MotionEvent.ACTION_DOWN -> {
                        // On a first start, before the slider hint has been marked shown, touching
                        // the pointer broadcasts HIDE_SLIDER_ACTION.
                        if (sharedPreferencesRepository.isFirstStart() && !sharedPreferencesRepository.isSliderShown()) {
                            val intent = Intent(HIDE_SLIDER_ACTION)
                            requireActivity().sendBroadcast(intent)
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // Releasing the pointer snaps it to one of three zones chosen by
                        // detectZoneCoordinates.
                        moveToZone(x, y)
                    }
                }
                // Consuming every event, ACTION_DOWN included, keeps the pointer receiving the
                // rest of the drag.
                return true

            }
        }


        requireView().findViewById<AppCompatImageView>(R.id.pointer2)
            .setOnTouchListener(onTouchListener)

        var isClick = true

        // While the card is pressed, the pointer's touch listener is removed so a drag cannot
        // start during the press. ACTION_UP restores that listener and, when isClick is set, votes
        // and calls performClick so click listeners and accessibility see the click.
        requireView().findViewById<CardView>(R.id.voteLayout).setOnTouchListener(object :
            View.OnTouchListener {
            override fun onTouch(card: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        card.isPressed = true
                        isClick = true
                        requireView().findViewById<AppCompatImageView>(R.id.pointer2)
                            .setOnTouchListener(null)
                    }
                    MotionEvent.ACTION_UP -> {
                        card.isPressed = false

                        if (isClick) {
                            voteClick()

                            requireView().findViewById<CardView>(R.id.voteLayout)
                                .performClick()
                        }
                        requireView().findViewById<AppCompatImageView>(R.id.pointer2)
                            .setOnTouchListener(onTouchListener)
                    }
                }
                return true
            }
        })
        // Registered on each view creation; both onPause and clean unregister it.
        registerVoteBroadcast()

    }

    /**
     * Single vote path for the card release and the vote broadcast: it logs an analytics event,
     * hands the click to the view model, then disables the card.
     */
    private fun voteClick() {
        AnalyticUtil(requireContext()).voteEvent()

        viewModel.buttonClick()

        disable()
    }

    /**
     * The receiver ignores the intent's contents, so any broadcast with VOTE_ACTION counts as a
     * vote.
     */
    private fun registerVoteBroadcast() {
        voteBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                voteClick()
            }

        }
        val voteActionFilter = IntentFilter(VOTE_ACTION)
        requireActivity().registerReceiver(voteBroadcastReceiver, voteActionFilter)
    }

    override fun onPause() {
        super.onPause()


        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // The exception is caught here and again in clean, since both unregister the same
        // registration.
        try {
            requireActivity().unregisterReceiver(voteBroadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Animates the pointer's x to the zone position. The update listener pushes the pointer's
     * center to the renderer on every frame, so the split follows the animation instead of
     * jumping.
     */
    private fun moveToZone(x: Int, y: Int) {
        val xCoord = detectZoneCoordinates(x)

        val pointerHalfWidth =
            (resources.getDimension(R.dimen.pointer_width) / 2).toInt()
        requireView().findViewById<AppCompatImageView>(R.id.pointer2).animate().setUpdateListener(
            object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    if (glRender != null && requireView().findViewById<AppCompatImageView>(R.id.pointer2) != null)
                        glRender!!.onSeek(
                            requireView().findViewById<AppCompatImageView>(R.id.pointer2).x.toInt() + pointerHalfWidth,
                            requireView().findViewById<AppCompatImageView>(R.id.pointer2).y.toInt()
                        )
                }
            }).x(xCoord)
    }

    /**
     * Integer percent of the screen width, truncated: x of 300 on a 1080 px display gives 30000 /
     * 1080 = 27. displayWidth must be set first, because a zero width throws ArithmeticException.
     */
    private fun percentPosition(x: Int): Int {
        return (x * 100) / viewModel.displayWidth
    }


    /**
     * Picks one of three zones and returns a left-edge x: under 30 % snaps to the left edge, over
     * 70 % snaps to the right edge, and anything else snaps to the middle. With width 1080 and a
     * 40 px pointer (half 20), x 300 (27 %) gives -20 + 3 = -17, x 800 (74 %) gives 1060, and x
     * 540 gives 520, so the pointer's center lands at 3, 1080 and 540. The edge zones also
     * broadcast SHOW_SLIDER_ACTION on a first start and then mark the slider shown, so the hint
     * goes out once.
     */
    private fun detectZoneCoordinates(x: Int): Float {
        val pointerHalfWidth =
            resources.getDimension(R.dimen.pointer_width) / 2
        val percentPosition = percentPosition(x)
        val sharedPreferencesRepository = SharedPreferencesRepository(requireContext())
        return when {
            percentPosition < 30 -> {
                if (sharedPreferencesRepository.isFirstStart() && !sharedPreferencesRepository.isSliderShown()) {
                    val intent = Intent(SHOW_SLIDER_ACTION)
                    requireActivity().sendBroadcast(intent)
                    sharedPreferencesRepository.setSliderShown()
                }
                -1f * pointerHalfWidth + 3
            }
            percentPosition > 70 -> {
                if (sharedPreferencesRepository.isFirstStart() && !sharedPreferencesRepository.isSliderShown()) {
                    val intent = Intent(SHOW_SLIDER_ACTION)
                    requireActivity().sendBroadcast(intent)
                    sharedPreferencesRepository.setSliderShown()
                }
                viewModel.displayWidth - pointerHalfWidth
            }
            else -> {
                viewModel.displayWidth / 2 - pointerHalfWidth
            }
        }
    }

    /**
     * Fades the card color in 101 steps, with i running from 0 to 100. Each step is posted to
     * handler, with a 2 ms sleep between posts, about 200 ms in all. A new call interrupts the
     * running thread: the interrupt makes sleep throw, the loop breaks and no more steps are
     * posted, though steps already queued still run. Each step checks view first, because it may
     * run after the view is destroyed.
     */
    private fun changeButtonColor(toPrimaryColor: Boolean) {
        val colorUtil = ColorUtil(requireContext())
        if (thread.isAlive) thread.interrupt()
        thread = Thread(object : Runnable {
            override fun run() {
                for (i in 0..100) {
                    handler.post(object : Runnable {
                        override fun run() {
                            if (toPrimaryColor) {
                                if (view?.findViewById<CardView>(R.id.voteLayout) != null)
                                    requireView().findViewById<CardView>(R.id.voteLayout)
                                        .setCardBackgroundColor(colorUtil.iToPrimaryColor(i))
                            } else {
                                if (view?.findViewById<CardView>(R.id.voteLayout) != null)
                                    requireView().findViewById<CardView>(R.id.voteLayout)
                                        .setCardBackgroundColor(colorUtil.iToSecondaryColor(i))
                            }
                        }
                    })
                    try {
                        Thread.sleep(2)
                    } catch (e: Exception) {
                        break
                    }
                }

            }
        })
        thread.start()
    }

    /**
     * Before API 28, the bitmap comes from MediaStore.Images.Media.getBitmap and a second stream
     * supplies only the EXIF orientation; from API 28 on, getBitmap does both. In both cases the
     * bitmap is returned unrotated, with the orientation carried alongside in ExifBitmap.
     */
    @Throws(FileNotFoundException::class)
    private fun loadBitmapFromUri(imageUri: Uri): ExifBitmap? {
        var bitmap: ExifBitmap?
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val rawImage = MediaStore.Images.Media.getBitmap(
                activity?.contentResolver,
                imageUri
            )
            val inputStream = requireActivity().contentResolver.openInputStream(imageUri)
            val exif = ExifInterface(inputStream!!)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            inputStream.close()
            bitmap = ExifBitmap(rawImage, orientation)
        } else {
            bitmap = getBitmap(imageUri)
        }
        return bitmap
    }

    @Throws(IOException::class)
    fun getImage(uri: Uri): Bitmap {
        val parcelFileDescriptor =
            activity?.contentResolver?.openFileDescriptor(uri, "r")
        val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
        val rawImage = BitmapFactory.decodeFileDescriptor(fileDescriptor)
        parcelFileDescriptor.close()
        return rawImage
    }

    @Throws(FileNotFoundException::class, IOException::class)
    fun getBitmap(uri: Uri): ExifBitmap {
        val inputStream = requireActivity().contentResolver.openInputStream(uri)
        val exif = ExifInterface(inputStream!!)
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        BitmapFactory.decodeStream(inputStream, null, options)
        inputStream.close()
        val options1 = BitmapFactory.Options()
        options1.inPreferredConfig = Bitmap.Config.ARGB_8888
        val imageStream =
            requireActivity().contentResolver!!.openInputStream(uri)!!
        val bitmap = BitmapFactory.decodeStream(
            imageStream,
            null,
            options1
        )
        imageStream.close()
        return ExifBitmap(bitmap!!, orientation)
    }

    /**
     * Applies the EXIF orientation: 90, 180 and 270 become rotations, the two mirror tags become
     * flips, and any other value, transpose and transverse included, returns the bitmap unchanged.
     * use closes the stream even when reading EXIF throws.
     */
    @Throws(IOException::class)
    private fun modifyOrientation(bitmap: Bitmap, imageUri: Uri): Bitmap {
        var bitmap = bitmap
        activity?.contentResolver?.openInputStream(imageUri)!!.use { input ->
            val ei: ExifInterface = ExifInterface(input)
            val orientation: Int = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            bitmap = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    rotate(bitmap, 90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    rotate(bitmap, 180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    rotate(bitmap, 270f)
                }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                    flip(bitmap, true, false)
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    flip(bitmap, false, true)
                }
                else -> {
                    bitmap
                }
            }
        }
        return bitmap
    }

    /**
     * Returns a new bitmap sized to the rotated bounds, so 90 or 270 degrees swaps width and
     * height; filter true smooths the resampling.
     */
    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * preScale by -1 mirrors along each chosen axis, and createBitmap places the mirrored pixels
     * into a new bitmap of the same size.
     */
    private fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix().apply { preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }


    /**
     * Loads each player's image separately. A FileNotFoundException for player1 sets VOTE_RIGHT
     * and votes at once, so the missing image loses; a missing player2 file does the same with
     * VOTE_LEFT. If both files are missing, both branches run and two votes are sent.
     */
    private fun loadBitmaps() {


        try {
            viewModel.firstBitmap = loadBitmapFromUri(viewModel.game!!.player1.imageItem.uri)
        } catch (e: FileNotFoundException) {
            viewModel.state.value = CompareViewState.VOTE_RIGHT
            AnalyticUtil(requireContext()).voteEvent()
            viewModel.buttonClick()

            disable()
        }
        try {
            viewModel.secondBitmap = loadBitmapFromUri(viewModel.game!!.player2.imageItem.uri)
        } catch (e: FileNotFoundException) {
            viewModel.state.value = CompareViewState.VOTE_LEFT
            AnalyticUtil(requireContext()).voteEvent()
            viewModel.buttonClick()
            disable()
        }
    }

    /**
     * A disabled view skips its OnTouchListener, so while the card is disabled its press and vote
     * handling do nothing. requireView throws when there is no view; enable instead checks view
     * for null because it runs from a delayed post.
     */
    private fun disable() {
        if (requireView().findViewById<CardView>(R.id.voteLayout) != null)
            requireView().findViewById<CardView>(R.id.voteLayout).isEnabled = false
    }

    private fun enable() {
        if (view?.findViewById<CardView>(R.id.voteLayout) != null)
            requireView().findViewById<CardView>(R.id.voteLayout).isEnabled = true
    }

    override fun onDestroy() {
        clean()

        super.onDestroy()
    }

    /**
     * Releases everything the fragment wired up, and the null-safe view calls let it run after the
     * view is gone. The receiver may already have been unregistered by onPause, hence the catch.
     * Clearing the bitmaps, compareListener and listener in the view model drops references it
     * would otherwise hold past this fragment.
     */
    fun clean() {
        if (stateObserver != null)
            viewModel.state.removeObserver(stateObserver!!)
        if (dataReadyObserver != null)
            viewModel.isDataReady.removeObserver(dataReadyObserver!!)

        try {
            requireActivity().unregisterReceiver(voteBroadcastReceiver)
            voteBroadcastReceiver = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Stops a running color fade so it posts no more steps.
        if (thread.isAlive) thread.interrupt()

        // The view may already be destroyed when this runs from onDestroy
        view?.findViewById<CardView>(R.id.voteLayout)?.setOnTouchListener(null)
        view?.findViewById<AppCompatImageView>(R.id.pointer2)?.setOnTouchListener(null)

        viewModel.compareListener = null
        viewModel.firstBitmap = null
        viewModel.secondBitmap = null
        view?.findViewById<DoubleTapLayout>(R.id.renderContainer)?.removeAllViews()

        if (glRender != null) glRender!!.onDestroy()

        view?.findViewById<FrameLayout>(R.id.compareContainerLayout)?.removeAllViews()

        if (listener != null) listener = null
        if (viewModel.listener != null) viewModel.listener = null
        super.onDestroyView()
    }

    /**
     * The private keys hold the same strings as the public constants above: KEY_GAME matches
     * COMPARISON, KEY_MODE matches COMPARISON_MODE, VOTE_ACTION matches VOTE_BROADCAST, and the
     * two slider actions match their public counterparts.
     */
    companion object {


        private const val VOTE_ACTION = "vote"
        private const val HIDE_SLIDER_ACTION = "hide slider"
        private const val SHOW_SLIDER_ACTION = "show slider action"
        private const val KEY_GAME = "comparison"
        private const val KEY_MODE = "comparison_mode"
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param comparisonPictures The game whose two pictures are compared.
         * @param listener Listener set on the new fragment.
         * @param comparisonMode The tournament mode.
         * @return A new instance of fragment OpenGlCompareFragment.
         */
        @JvmStatic
        fun newInstance(
            comparisonPictures: Game,
            listener: IOnComparedListener,
            comparisonMode: CompareMode
        ) =
            OpenGlCompareFragment().apply {
                // listener is a plain field, not part of the arguments Bundle, so only this
                // instance holds it; the game and the mode's ordinal go into the Bundle for
                // onCreate.
                this.listener = listener

                arguments = Bundle().apply {
                    putParcelable(KEY_GAME, comparisonPictures)
                    putInt(KEY_MODE, comparisonMode.ordinal)
                }
            }

    }
}
