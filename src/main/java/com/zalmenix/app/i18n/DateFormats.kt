/*
 * Formats epoch millis as text, choosing between a Chinese and an English pattern resource by the
 * context's first locale. The public methods differ only in the pair of pattern resources they
 * pass to format. formatBuildTime first parses an ISO UTC stamp into millis.
 */
package com.zalmenix.app.i18n

import android.content.Context
import com.zalmenix.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Dates in the context's language (zh or en), in the default time zone. */
object DateFormats {
    fun formatDate(context: Context, millis: Long): String =
        format(context, millis, R.string.date_day_zh, R.string.date_day_en)

    fun formatDateTime(context: Context, millis: Long): String =
        format(context, millis, R.string.date_full_zh, R.string.date_full_en)

    /** [iso] is a UTC instant such as "2026-10-22T00:27:15Z"; it is shown in local time. */
    fun formatBuildTime(context: Context, iso: String): String {
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        parser.timeZone = TimeZone.getTimeZone("UTC")
        // A stamp that fails to parse is returned unchanged instead of throwing.
        val millis = runCatching { parser.parse(iso)?.time }.getOrNull() ?: return iso
        return format(context, millis, R.string.date_build_zh, R.string.date_build_en)
    }

    private fun format(context: Context, millis: Long, zhPattern: Int, enPattern: Int): String {
        val config = context.resources.configuration
        val current = if (config.locales.isEmpty) Locale.getDefault() else config.locales[0]
        // Any language other than en, such as fr, gets the Chinese pattern and locale.
        val en = current.language == "en"
        val pattern = context.getString(if (en) enPattern else zhPattern)
        val formatter = SimpleDateFormat(pattern, if (en) Locale.ENGLISH else Locale.CHINESE)
        formatter.timeZone = TimeZone.getDefault()
        return formatter.format(Date(millis))
    }
}
