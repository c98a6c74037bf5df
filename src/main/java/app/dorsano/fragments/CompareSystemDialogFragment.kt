/*
 * Shows a dialog where the user picks a quick or an accurate comparison mode for a number of
 * images, and passes the choice to a listener. newInstance stores the count in the arguments and
 * sets the listener. onCreate reads the count back. onViewCreated builds both tournament systems
 * from it to label the two radio buttons with their maxGames values. The begin button turns the
 * checked button into a CompareMode. The dialog has no title and fills the screen width.
 */
package app.dorsano.fragments

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioButton

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import app.dorsano.R
import app.dorsano.models.CompareMode
import app.dorsano.view.listeners.ICompareSystemListener
import app.dorsano.voting.tournament.OlympicTournamentSystem
import app.dorsano.voting.tournament.SwissTournamentSystem

/**
 * Argument key of the number of selected images.
 */
private const val IMAGES_COUNT = "images_count"

class CompareSystemDialogFragment : DialogFragment() {

    /**
     * Set only by newInstance and never put in the arguments, so an instance the system recreates
     * has no listener, and begin then only dismisses; cleared in onDestroy.
     */
    private var compareListener: ICompareSystemListener? = null

    /**
     * Stays null when the fragment has no arguments, and onViewCreated then throws on its !!
     * access; getInt gives 0 if the key alone is missing.
     */
    private var imagesCount: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            imagesCount = it.getInt(IMAGES_COUNT)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            // Requested on the new dialog before the fragment sets its content view, because
            // requestFeature must come before the content is added.
            window!!.requestFeature(Window.FEATURE_NO_TITLE)
        }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            it.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_compare_system_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val oTS: OlympicTournamentSystem = OlympicTournamentSystem(imagesCount!!)
        val sTS: SwissTournamentSystem = SwissTournamentSystem(imagesCount!!)
        val olymp: Int = oTS.maxGames()
        val swiss: Int = sTS.maxGames()
        // Quick mode is preselected, so pressing begin without changing anything sends
        // OLYMPIC_MODE.
        requireView().findViewById<RadioButton>(R.id.quickMode).isChecked = true
        requireView().findViewById<RadioButton>(R.id.quickMode).text =
            getSpannedText(getString(R.string.quick_mode, olymp))
        requireView().findViewById<RadioButton>(R.id.accurateMode).text =
            getSpannedText(getString(R.string.accurate_mode, swiss))

        requireView().findViewById<AppCompatTextView>(R.id.cancel).setOnClickListener { dismiss() }
        requireView().findViewById<AppCompatTextView>(R.id.begin).setOnClickListener {
            // Any state other than quick being checked, including neither being checked, counts as
            // the SWISS_MODE choice.
            when {
                requireView().findViewById<RadioButton>(R.id.quickMode).isChecked -> compareListener?.systemSelected(
                    CompareMode.OLYMPIC_MODE
                )
                else -> compareListener?.systemSelected(
                    CompareMode.SWISS_MODE
                )
            }
            dismiss()
        }
    }

    private fun getSpannedText(text: String): Spanned =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
        else
            Html.fromHtml(text)

    override fun onDestroy() {
        // Drops the listener reference so the dialog does not keep it after the dialog is
        // destroyed.
        compareListener = null
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun newInstance(selectedImagesCount: Int, compareListener: ICompareSystemListener) =
            CompareSystemDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(IMAGES_COUNT, selectedImagesCount)
                }
                CompareSystemDialogFragment@ this.compareListener = compareListener
            }
    }
}
