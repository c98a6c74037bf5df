/*
 * Shows an AlertDialog with a transparent window background inset by dialog_margin, then colours
 * both of its buttons with the secondary colour.
 */
package app.dorsano.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import androidx.appcompat.app.AlertDialog

import app.dorsano.R

class AdaptiveDialog {

    fun makeAndShow(context: Context, alertDialog: AlertDialog) {
        val background = ColorDrawable(Color.TRANSPARENT)
        val marginDialog = context.resources.getDimension(R.dimen.dialog_margin).toInt()
        // The inset leaves a dialog_margin gap on all four sides between the window edge and the
        // dialog content.
        val inset = InsetDrawable(background, marginDialog)

        alertDialog.window?.setBackgroundDrawable(inset)
        // show() must come first: the dialog's buttons exist only after it is shown, and before
        // that getButton returns null.
        alertDialog.show()

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(context.resources.getColor(R.color.secondary, null))
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(context.resources.getColor(R.color.secondary, null))
    }


}
