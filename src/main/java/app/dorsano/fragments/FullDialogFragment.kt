package app.dorsano.fragments

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import app.dorsano.R

import com.bumptech.glide.Glide

import java.io.File

/**
 * Argument key of the image url.
 */
private const val URL_KEY = "param1"

/**
 * A dialog fragment that shows a single image at full width.
 * Use the [FullDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FullDialogFragment : DialogFragment() {
    private var imageUrl: String? = null
    /**
     * Set true once the view is built and on resume, false on pause, so it tracks whether the
     * dialog is in the foreground.
     */
    var isShown: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Reads the key written by newInstance, and is null if no url was passed.
            imageUrl = it.getString(URL_KEY)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_full_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isShown = true
        Glide.with(this).load(imageUrl).into(requireView().findViewById<ImageView>(R.id.imageView))
        val vto: ViewTreeObserver = requireView().findViewById<FrameLayout>(R.id.parent).viewTreeObserver
        // Runs on layout passes until the first resize, and posting defers the resize until that
        // pass finishes and the view has its size.
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                requireView().findViewById<FrameLayout>(R.id.parent).post(Runnable {
                    val finalWidth: Int = view.width
                    val finalHeight: Int = view.height
                    // A zero height means the view is not laid out yet, so no resize happens.
                    if (finalHeight > 0) {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        setImageSizeByAspect(finalWidth, finalHeight)
                    }
                })
            }
        })
    }

    override fun onResume() {
        super.onResume()
        isShown = true
    }

    override fun onPause() {
        super.onPause()
        isShown = false
    }

    // Scales the image view to the given width, keeping the bitmap's aspect ratio
    internal fun setImageSizeByAspect(screenWidth: Int, screenHeight: Int) {
        val fileUri: Uri = Uri.parse(imageUrl)
        val options: BitmapFactory.Options = BitmapFactory.Options()
        // Decodes only the image's dimensions without allocating pixel memory.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(File(fileUri.path!!).absolutePath, options)
        val imageWidth: Int = options.outWidth
        val imageHeight: Int = options.outHeight
        // Keeps the aspect ratio, so a 4000x3000 image on a 1080-wide view gets 1080 / 1.333 = 810
        // high.
        val nHeight: Double = screenWidth / (imageWidth.toDouble() / imageHeight.toDouble())
        requireView().findViewById<ImageView>(R.id.imageView).layoutParams =
            FrameLayout.LayoutParams(screenWidth, nHeight.toInt())
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param url Image url.
         * @return A new instance of fragment FullDialogFragment.
         */
        @JvmStatic
        fun newInstance(url: String) =
            FullDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(URL_KEY, url)
                }
            }
    }
}
