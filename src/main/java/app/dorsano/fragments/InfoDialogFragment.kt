/*
 * Shows a dialog of statistics and file details for one ImageItem: match, win, loss and draw
 * counts, rating, creation date in two formats, file size, pixel resolution and the display name
 * found through the ContentResolver. newInstance stores the item in the arguments and sets the
 * dismiss listener directly on the instance. onCreate reads the item back, and onViewCreated then
 * fills the inflated layout's text views from it, so the arguments must be in place before the
 * fragment is created. onDismiss notifies the listener only when it has been set, which it is not
 * on an instance built without newInstance.
 */
package app.dorsano.fragments

import android.app.Dialog
import android.content.ContentResolver
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.dorsano.R
import app.dorsano.models.ImageItem
import app.dorsano.view.listeners.IOnDismissListener
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Фрагмент, который показывает информацию об изображении.
 */

private const val IMAGE_ITEM = "image_item"
/**
 * Full month name, two-digit day and year, so in an English locale a date renders like "March 05,
 * 2021".
 */
const val MONTH_FORMAT = "MMMM dd, yyyy"

class InfoDialogFragment : DialogFragment() {
	
	/**
	 * Assigned in onCreate from the arguments; reading it earlier throws.
	 */
	private lateinit var  imageItem: ImageItem
	/**
	 * Set only by newInstance, so it may be uninitialized when onDismiss runs.
	 */
	lateinit var  listener: IOnDismissListener
	
	
	override fun onCreate(savedInstanceState: Bundle?) {
		activity?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT)
		super.onCreate(savedInstanceState)
		arguments?.let {
			// Throws if the arguments lack the item; with no arguments at all the field stays
			// unset and onViewCreated fails on first use.
			imageItem = it.getParcelable(IMAGE_ITEM)!!
			
		}
	}
	

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {

		return inflater.inflate(R.layout.fragment_info_dialog, container, false)
	}
	
	/**
	 * Builds a title-less dialog whose window spans the screen width and wraps its height;
	 * DialogFragment puts the view from onCreateView into this dialog in place of the empty
	 * RelativeLayout.
	 */
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		
		val layout = RelativeLayout(activity)
		layout.layoutParams = ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT)
		
		val dialog: Dialog = Dialog(requireActivity())
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog.setContentView(layout)
		dialog.window?.setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		)
		return dialog
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val matchesText: TextView = requireView().findViewById(R.id.matchesText)
		matchesText.text = imageItem.matchesCount.toString()
		
		val winsText: TextView = requireView().findViewById(R.id.winsText)
		winsText.text = imageItem.winCount.toString()
		
		val lossesText: TextView = requireView().findViewById(R.id.lossesText)
		lossesText.text = imageItem.looseCount.toString()
		
		val drawText: TextView = requireView().findViewById(R.id.drawText)
		drawText.text = imageItem.tieCount.toString()
		
		val eloText: TextView = requireView().findViewById(R.id.eloText)
		eloText.text = imageItem.rating.toString()

		// Находим локаль для форматирования дат.
		val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From API 24 the configuration holds a locale list, and its first entry is the
			// primary one; older versions only have the single locale field.
			resources.configuration.locales[0]
		} else {
			resources.configuration.locale
		}
		
		val sdfMonth = SimpleDateFormat(MONTH_FORMAT, locale)
		// Weekday name with 12-hour time and no AM/PM marker, for example "Monday 03:45".
		val sdfDay = SimpleDateFormat("EEEE hh:mm", locale)

		val dateMonthText: TextView = requireView().findViewById(R.id.monthText)
		// creationDate is taken as milliseconds since the epoch.
		dateMonthText.text = sdfMonth.format(Date(imageItem.creationDate))
		
		val datDayText: TextView = requireView().findViewById(R.id.dayText)
		datDayText.text = sdfDay.format(Date(imageItem.creationDate))

		val sizeFileText: TextView = requireView().findViewById(R.id.nameText)
		// The size text and the resolution are passed as the two format arguments of
		// R.string.placeholder.
		sizeFileText.text = getString(
				R.string.placeholder, getStringSizeLengthFile(imageItem.fileSize),
				getResolution(imageItem.path))

		val nameImageText: TextView = requireView().findViewById(R.id.dataText)
		nameImageText.text = queryName(requireContext().contentResolver, imageItem.uri)

	}

	/**
	 * Получение разрешения изображения.
	 */
	private fun getResolution(path: String?): String {
		val bmOptions = BitmapFactory.Options()

		// Only the dimensions are read, so no pixel memory is allocated; if the file cannot be
		// decoded, outWidth and outHeight stay -1 and the text becomes "-1x-1px".
		bmOptions.inJustDecodeBounds = true
		BitmapFactory.decodeFile(path, bmOptions)

		return bmOptions.outWidth.toString() + "x" + bmOptions.outHeight.toString() + "px"
	}

	/**
	 * Преобразование размера файла в нужную сокращенную строку.
	 */
	private fun getStringSizeLengthFile(size: Long): String {

		val df = DecimalFormat("0.00")

		// Thresholds are powers of 1024: 1,572,864 bytes is not below 1024², is below 1024³, and
		// gives 1.5 → "1.50 Mb". Sizes under 1 Kb still show in Kb, so 512 bytes gives "0.50 Kb",
		// and anything from 1024⁴ up yields an empty string.
		val sizeKb = 1024f
		val sizeMb = sizeKb * sizeKb
		val sizeGb = sizeMb * sizeKb
		val sizeTerra = sizeGb * sizeKb


		return when {
			size < sizeMb -> df.format(size / sizeKb).toString() + " Kb"
							 size < sizeGb -> df.format(size / sizeMb).toString() + " Mb"
											 size < sizeTerra -> df.format(size / sizeGb).toString() + " Gb"
											 else -> ""
		}
	}

	/**
	 * Получение имени файла по URI.
	 */
	private fun queryName(resolver: ContentResolver, uri: Uri): String {
		val returnCursor =
				resolver.query(uri, null, null, null, null)!!
		val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)

		// Only the first row's display name is read, and the cursor is closed before returning,
		// also when reading it throws.
		val name = try {
			returnCursor.moveToFirst()
			returnCursor.getString(nameIndex)
		} finally {
			returnCursor.close()
		}

		return name
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		// The check keeps onDismiss from throwing when no listener has been assigned.
		if (this::listener.isInitialized) {
			listener.onDismiss()
		}
	}
	
	companion object {
		
		@JvmStatic
		fun newInstance(imageItem: ImageItem, listener: IOnDismissListener) = InfoDialogFragment()
				.also {
					it.listener = listener
					val args = Bundle().apply {
						putParcelable(IMAGE_ITEM, imageItem)
					}
					it.arguments = args
				}
	}
}
