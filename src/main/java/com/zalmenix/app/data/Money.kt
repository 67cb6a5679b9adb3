package com.zalmenix.app.data

import android.content.Context
import com.zalmenix.app.R

/** Amounts are kept in fen (1/100 yuan). */
object Money {
    private val YUAN = Regex("""^(\d{1,13})(?:\.(\d{1,2}))?$""")

    /** "12.50", "-3.00": always two decimals, no currency sign. */
    fun formatFen(fen: Long): String {
        val abs = kotlin.math.abs(fen)
        val sign = if (fen < 0) "-" else ""
        return "$sign${abs / 100}.${(abs % 100).toString().padStart(2, '0')}"
    }

    fun formatDisplay(context: Context, fen: Long): String =
        context.getString(R.string.money_yuan, formatFen(fen))

    /** "12", "12.5", "12.50", " 3 " parse; blank, negative, more than 2 decimals or garbage give null. */
    fun parseYuanToFen(text: String): Long? {
        val m = YUAN.matchEntire(text.trim()) ?: return null
        val yuan = m.groupValues[1].toLong()
        val cents = m.groupValues[2].padEnd(2, '0').toLong()
        return yuan * 100 + cents
    }
}
