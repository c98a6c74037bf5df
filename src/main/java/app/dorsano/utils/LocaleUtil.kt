package app.dorsano.utils

import android.content.Context
import android.os.Build

import java.util.Locale

class LocaleUtil {

    /**
     * The first locale of the context's configuration, used for date formatting.
     */
    fun getCurrentLocale(context: Context): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
    }
}
