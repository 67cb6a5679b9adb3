/*
 * Turns members, ledger entries and activity list items into CSV text. Each table gets a localized
 * header row from cols, and its rows list cells in the header's order; Csv.build adds quoting and
 * CRLF line ends. Times use a fixed pattern in the default time zone, and booleans become the
 * localized yes or no.
 */
package com.zalmenix.app.data

import com.zalmenix.app.R
import com.zalmenix.app.data.entity.LedgerEntry
import com.zalmenix.app.data.entity.LedgerType
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.repo.ActivityListItem
import com.zalmenix.app.i18n.AppStrings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The settings' three CSV tables (csv_col_* headers, RFC 4180 quoting). */
object CsvExport {
    fun members(strings: AppStrings, members: List<Member>): String = Csv.build(
        cols(strings, R.string.csv_col_name, R.string.csv_col_student_no, R.string.csv_col_note, R.string.csv_col_archived),
        members.map { listOf(it.name, it.studentNo, it.note, yesNo(strings, it.archived)) },
    )

    fun ledger(strings: AppStrings, entries: List<LedgerEntry>): String = Csv.build(
        cols(strings, R.string.csv_col_time, R.string.csv_col_type, R.string.csv_col_amount, R.string.csv_col_summary, R.string.csv_col_note),
        entries.map {
            // Any type other than INCOME is written as expense.
            val type = strings.get(if (it.type == LedgerType.INCOME) R.string.ledger_income else R.string.ledger_expense)
            listOf(time(it.time), type, Money.formatFen(it.amountFen), it.title, it.note)
        },
    )

    fun activities(strings: AppStrings, items: List<ActivityListItem>): String = Csv.build(
        cols(
            strings, R.string.csv_col_activity, R.string.csv_col_type, R.string.csv_col_scope, R.string.csv_col_status,
            R.string.csv_col_amount, R.string.csv_col_archived, R.string.csv_col_time, R.string.csv_col_note,
        ),
        items.map {
            val a = it.activity
            // The amount cell shows the per-person amount when it is set, otherwise the total,
            // otherwise blank. The status cell is done/total, e.g. 12/30.
            listOf(
                a.title, ActivityTemplates.typeLabel(strings, a.type), it.scopeLabel, "${it.doneCount}/${it.totalCount}",
                (a.perPersonAmount ?: a.totalAmount)?.let { fen -> Money.formatFen(fen) }, yesNo(strings, a.archived),
                time(a.createdAt), a.note,
            )
        },
    )

    private fun cols(strings: AppStrings, vararg ids: Int) = ids.map { strings.get(it) }

    private fun yesNo(strings: AppStrings, value: Boolean) = strings.get(if (value) R.string.yes else R.string.no)

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance is shared between
     * calls; Locale.US keeps the digits ASCII.
     */
    private fun time(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(millis))
}
