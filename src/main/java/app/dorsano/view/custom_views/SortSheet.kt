/*
 * Bottom sheet of radio buttons for choosing a list's sort order. It opens with the button for the
 * current sort code checked. It reports the user's pick through ISortListener.selectSort and then
 * closes itself. When the fragment is destroyed it calls sortClosed on the listener. Each of the
 * six sort codes must map onto exactly one button id, both when preselecting and when reporting.
 */
package app.dorsano.view.custom_views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

import app.dorsano.R
import app.dorsano.view.listeners.ISortListener
import app.dorsano.view_models.SORT_BY_DATE_NEW_FIRST
import app.dorsano.view_models.SORT_BY_DATE_OLD_FIRST
import app.dorsano.view_models.SORT_BY_EMOJI_MAX
import app.dorsano.view_models.SORT_BY_EMOJI_MIN
import app.dorsano.view_models.SORT_BY_RATE_MAX
import app.dorsano.view_models.SORT_BY_RATE_MIN

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The defaults give the no-argument constructor the system uses to rebuild a restored sheet.
 */
class SortSheet(
    val sort: Int = 0,
    private val sortListener: ISortListener? = null
) : BottomSheetDialogFragment() {

    /**
     * Inflates without attaching to container, since the sheet's dialog places the view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sort_sheet, container, false)
    }

    /**
     * The change listener is set only after the preselection, so checking the current sort button
     * does not fire selectSort or dismiss the sheet.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A rebuilt sheet has no listener to report a pick to, so it closes.
        if (sortListener == null) dismiss()
        // A sort code preselects its button; any other value leaves none checked.
        when (sort) {
            SORT_BY_DATE_NEW_FIRST -> this.view!!.findViewById<RadioButton>(R.id.sortNewDate).isChecked = true
            SORT_BY_DATE_OLD_FIRST -> this.view!!.findViewById<RadioButton>(R.id.sortOldDate).isChecked = true
            SORT_BY_RATE_MAX -> this.view!!.findViewById<RadioButton>(R.id.sortMaxRate).isChecked = true
            SORT_BY_RATE_MIN -> this.view!!.findViewById<RadioButton>(R.id.sortMinRate).isChecked = true
            SORT_BY_EMOJI_MAX -> this.view!!.findViewById<RadioButton>(R.id.sortMaxEmoji).isChecked = true
            SORT_BY_EMOJI_MIN -> this.view!!.findViewById<RadioButton>(R.id.sortMinEmoji).isChecked = true
        }
        // Any checked change reports at most one code and then dismisses. An id not matched below
        // still dismisses, but reports nothing.
        this.view!!.findViewById<RadioGroup>(R.id.sortGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // These codes must match the preselection above.
                when (checkedId) {
                    R.id.sortNewDate -> { sortListener?.selectSort(SORT_BY_DATE_NEW_FIRST) }
                    R.id.sortOldDate -> { sortListener?.selectSort(SORT_BY_DATE_OLD_FIRST) }
                    R.id.sortMaxRate -> { sortListener?.selectSort(SORT_BY_RATE_MAX) }
                    R.id.sortMaxEmoji -> { sortListener?.selectSort(SORT_BY_EMOJI_MAX) }
                    R.id.sortMinRate -> { sortListener?.selectSort(SORT_BY_RATE_MIN) }
                    R.id.sortMinEmoji -> { sortListener?.selectSort(SORT_BY_EMOJI_MIN) }
                }
                dismiss()
            }
        })
    }

    /**
     * Runs whether or not a sort was picked, so the listener hears of every close. A rebuilt sheet
     * has no listener and reports nothing.
     */
    override fun onDestroy() {
        sortListener?.sortClosed()
        super.onDestroy()
    }
}
