/*
 * Holds shared date formatters: day and date-time patterns in the device's default locale, and an
 * HTTP-style date in US English fixed to GMT.
 */
package app.util2

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormats {

    val locale: Locale = Locale.getDefault()

    val dayFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", locale)

    val dateTimeFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)

    val httpDateFormat: SimpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    @Throws(ParseException::class)
    fun parseDateTime(date: String): Date {
        return dateTimeFormat.parse(date)
    }
}
