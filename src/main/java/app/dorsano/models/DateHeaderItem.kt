/*
 * A gallery list header holds a millisecond timestamp and reports the date item type. It renders
 * that date as today, as yesterday, or as a dd MMM label in the current locale.
 */
package app.dorsano.models

import android.content.Context
import app.dorsano.R
import app.dorsano.adapters.DATE_ITEM_TYPE
import app.dorsano.utils.LocaleUtil
import java.text.SimpleDateFormat
import java.util.Calendar

const val STRING_DATE_FORMAT = "dd MMM"

data class DateHeaderItem(val date: Long) : GalleryItem {

    override fun getType() = DATE_ITEM_TYPE

    fun getStringDate(context: Context): String {
        val now = Calendar.getInstance()
        val dateCal = Calendar.getInstance()
        dateCal.timeInMillis = date
        if (now.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)) {
            if (dateCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.today)
            }
            // Yesterday is only checked within the same year, so the thirty-first of December
            // shows as a date on the first of January.
            if (dateCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) - 1) {
                return context.getString(R.string.yesterday)
            }
        }
        return SimpleDateFormat(STRING_DATE_FORMAT, LocaleUtil().getCurrentLocale(context)).format(date)
    }
}
