package app.dorsano.view.custom_views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

import app.dorsano.R
import app.dorsano.view.listeners.ISortListener

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The defaults give the no-argument constructor the system uses to rebuild a restored sheet.
 */
class SortSheet(
    val sort: Int = 0,
    private val sortListener: ISortListener? = null
) : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sort_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A rebuilt sheet has no listener to report a pick to, so it closes.
        if (sortListener == null) dismiss()
        // Codes 1 to 6 preselect a button; any other value leaves none checked.
        when (sort) {
            1 -> this.view!!.findViewById<RadioButton>(R.id.sortNewDate).isChecked = true
            2 -> this.view!!.findViewById<RadioButton>(R.id.sortOldDate).isChecked = true
            3 -> this.view!!.findViewById<RadioButton>(R.id.sortMaxRate).isChecked = true
            4 -> this.view!!.findViewById<RadioButton>(R.id.sortMinRate).isChecked = true
            5 -> this.view!!.findViewById<RadioButton>(R.id.sortMaxEmoji).isChecked = true
            6 -> this.view!!.findViewById<RadioButton>(R.id.sortMinEmoji).isChecked = true
        }
        this.view!!.findViewById<RadioGroup>(R.id.sortGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // These codes must match the preselection above, e.g. sortMaxEmoji is 5, not 3.
                when (checkedId) {
                    R.id.sortNewDate -> { sortListener?.selectSort(1) }
                    R.id.sortOldDate -> { sortListener?.selectSort(2) }
                    R.id.sortMaxRate -> { sortListener?.selectSort(3) }
                    R.id.sortMaxEmoji -> { sortListener?.selectSort(5) }
                    R.id.sortMinRate -> { sortListener?.selectSort(4) }
                    R.id.sortMinEmoji -> { sortListener?.selectSort(6) }
                }
                // Any change closes the sheet, so only one pick is made per opening.
                dismiss()
            }
        })
    }

    /**
     * Runs however the sheet goes away, after a pick or a plain dismiss, so sortClosed follows
     * every opening.
     */
    override fun onDestroy() {
        sortListener?.sortClosed()
        super.onDestroy()
    }
}
