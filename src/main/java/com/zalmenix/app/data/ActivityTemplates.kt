/*
 * Builds the text users see for an activity: template titles for the wizard, three shareable
 * messages and a CSV of member progress. Every builder reads one ActivityDetail and takes its
 * wording from AppStrings; only titles uses a Context. A row counts as unfinished when it is
 * included and PENDING. PAYMENT and SPLIT are the money types, and these get totals and per-person
 * owed amounts. Owed is always due minus paid, with missing amounts as 0, clamped at zero so that
 * overpayment never shows as negative.
 */
package com.zalmenix.app.data

import android.content.Context
import com.zalmenix.app.R
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.MemberStatus
import com.zalmenix.app.data.repo.ActivityDetail
import com.zalmenix.app.data.repo.ActivityMemberRow
import com.zalmenix.app.i18n.AppStrings

/**
 * A title plus the full text. In buildReminder and buildUnfinished the title is also the first
 * line of the text, but buildPaymentRequest uses the bare activity title.
 */
data class CopyText(val title: String, val text: String)

/** Template titles, copy texts and the progress CSV of an activity. */
object ActivityTemplates {
    /**
     * The when is exhaustive over ActivityType, so adding a type does not compile until it gets
     * templates; resource ids are resolved in list order.
     */
    fun titles(type: ActivityType, context: Context): List<String> = when (type) {
        ActivityType.ATTENDANCE -> listOf(
            R.string.template_attendance_morning, R.string.template_attendance_evening, R.string.template_attendance_today,
        )
        ActivityType.PAYMENT -> listOf(R.string.template_payment_event, R.string.template_payment_class)
        ActivityType.SPLIT -> listOf(R.string.template_split_meal, R.string.template_split_dorm)
        ActivityType.CHECKLIST -> listOf(R.string.template_checklist_duty, R.string.template_checklist_homework)
    }.map { context.getString(it) }

    /**
     * Lines come in this order: header, type, done/total, money totals for money types, then
     * either the all-done line or a please line with the type's verb followed by the unfinished
     * lines. For example, a payment with 18 of 20 done gives a progress line with 18 and 20, three
     * total lines, the pay verb and two owed rows.
     */
    fun buildReminder(strings: AppStrings, detail: ActivityDetail): CopyText {
        val a = detail.activity
        val title = strings.get(R.string.copy_reminder_header, a.title)
        val lines = mutableListOf(
            title,
            strings.get(R.string.copy_type_line, typeLabel(strings, a.type)),
            strings.get(R.string.copy_progress_line, detail.doneCount.toString(), detail.totalCount.toString()),
        )
        if (isMoney(a.type)) lines += moneyTotals(strings, detail)
        if (detail.unfinishedCount == 0) {
            lines += strings.get(R.string.copy_all_done)
        } else {
            val verb = when (a.type) {
                ActivityType.ATTENDANCE -> R.string.copy_verb_attend
                ActivityType.PAYMENT, ActivityType.SPLIT -> R.string.copy_verb_pay
                ActivityType.CHECKLIST -> R.string.copy_verb_complete
            }
            lines += strings.get(R.string.copy_please_verb, strings.get(verb))
            lines += unfinishedLines(strings, detail)
        }
        return CopyText(title, lines.joinToString("\n"))
    }

    fun buildUnfinished(strings: AppStrings, detail: ActivityDetail): CopyText {
        val title = strings.get(R.string.copy_unfinished_list_title, detail.activity.title)
        // With nothing unfinished, the text is the title plus a none line, without counts.
        if (detail.unfinishedCount == 0) {
            return CopyText(title, title + "\n" + strings.get(R.string.copy_unfinished_none))
        }
        // The counts come from the detail's own fields, not from filtering rows here, so they show
        // whatever unfinishedCount and totalCount hold.
        val count = strings.get(
            R.string.copy_unfinished_with_total, detail.unfinishedCount.toString(), detail.totalCount.toString(),
        )
        return CopyText(title, (listOf(title, count) + unfinishedLines(strings, detail)).joinToString("\n"))
    }

    /**
     * Like buildReminder, but it always adds the money totals, whatever the type, and has no type
     * or progress line.
     */
    fun buildPaymentRequest(strings: AppStrings, detail: ActivityDetail): CopyText {
        val a = detail.activity
        val lines = mutableListOf(strings.get(R.string.copy_reminder_header, a.title))
        lines += moneyTotals(strings, detail)
        if (detail.unfinishedCount == 0) {
            lines += strings.get(R.string.copy_all_done)
        } else {
            lines += strings.get(R.string.copy_please_payment)
            lines += unfinishedLines(strings, detail)
        }
        return CopyText(a.title, lines.joinToString("\n"))
    }

    /**
     * Columns are name, student number and status; then due, paid and owed for money types; an
     * in-split column for SPLIT only; and note last. Each row builds its cells in the same order,
     * so header and cells must change together.
     */
    fun progressCsv(strings: AppStrings, detail: ActivityDetail, onlyUnfinished: Boolean): String {
        val type = detail.activity.type
        val header = mutableListOf(
            strings.get(R.string.csv_col_name), strings.get(R.string.csv_col_student_no), strings.get(R.string.csv_col_status),
        )
        if (isMoney(type)) {
            header += listOf(R.string.csv_col_due, R.string.csv_col_paid, R.string.csv_col_owed).map { strings.get(it) }
        }
        if (type == ActivityType.SPLIT) header += strings.get(R.string.csv_col_in_split)
        header += strings.get(R.string.csv_col_note)
        // With onlyUnfinished false every row is kept; with true only included PENDING rows
        // remain.
        val rows = detail.rows.filter { !onlyUnfinished || isUnfinished(it) }.map { r ->
            val m = r.member
            val cells = mutableListOf<String?>(r.name, r.studentNo, statusLabel(strings, type, r))
            if (isMoney(type)) {
                // A missing amount counts as 0 for owed but stays blank in the due and paid cells.
                // For example, due 5000 with paid 6000 gives 0.00, and due null with paid null
                // also gives 0.00.
                val owed = ((m.amountDue ?: 0L) - (m.amountPaid ?: 0L)).coerceAtLeast(0L)
                cells += listOf(m.amountDue?.let { Money.formatFen(it) }, m.amountPaid?.let { Money.formatFen(it) }, Money.formatFen(owed))
            }
            if (type == ActivityType.SPLIT) cells += strings.get(if (m.included) R.string.yes else R.string.no)
            // A null note becomes an empty field, since Csv.field turns null into an empty string.
            cells += m.note
            cells
        }
        return Csv.build(header, rows)
    }

    /**
     * Internal so CsvExport can label activity types with the same wording.
     */
    internal fun typeLabel(strings: AppStrings, type: ActivityType): String = strings.get(
        when (type) {
            ActivityType.ATTENDANCE -> R.string.type_attendance
            ActivityType.PAYMENT -> R.string.type_payment
            ActivityType.SPLIT -> R.string.type_split
            ActivityType.CHECKLIST -> R.string.type_checklist
        },
    )

    /**
     * An excluded row reads as not in split before any status check, whatever the type. After
     * that, EXCUSED wins over the type, and PAID counts as done for attendance and checklist too;
     * only PAYMENT and SPLIT reach the paid/unpaid labels.
     */
    private fun statusLabel(strings: AppStrings, type: ActivityType, row: ActivityMemberRow): String {
        if (!row.member.included) return strings.get(R.string.not_in_split)
        val done = row.member.status == MemberStatus.PAID
        return strings.get(
            when {
                row.member.status == MemberStatus.EXCUSED -> R.string.status_excused
                type == ActivityType.ATTENDANCE -> if (done) R.string.status_done_attendance else R.string.status_pending_attendance
                type == ActivityType.CHECKLIST -> if (done) R.string.status_done_checklist else R.string.status_pending_checklist
                else -> if (done) R.string.status_paid else R.string.status_unpaid
            },
        )
    }

    private fun isMoney(type: ActivityType) = type == ActivityType.PAYMENT || type == ActivityType.SPLIT

    /**
     * Excluded rows and EXCUSED or PAID rows are never unfinished.
     */
    private fun isUnfinished(row: ActivityMemberRow) = row.member.included && row.member.status == MemberStatus.PENDING

    private fun money(strings: AppStrings, fen: Long) = strings.get(R.string.money_yuan, Money.formatFen(fen))

    /**
     * The totals come from the detail's splitTotal, splitPaid and splitUnpaid fields, and they are
     * used for PAYMENT as well as SPLIT.
     */
    private fun moneyTotals(strings: AppStrings, detail: ActivityDetail) = listOf(
        strings.get(R.string.copy_due_total, money(strings, detail.splitTotal)),
        strings.get(R.string.copy_paid_total, money(strings, detail.splitPaid)),
        strings.get(R.string.copy_remaining_total, money(strings, detail.splitUnpaid)),
    )

    /** Unfinished names; money activities list one name a line with what is still owed. */
    private fun unfinishedLines(strings: AppStrings, detail: ActivityDetail): List<String> {
        val rows = detail.rows.filter { isUnfinished(it) }
        // A non-money type gives one line with every name joined by an ideographic comma; with no
        // matching rows, that line is empty.
        if (!isMoney(detail.activity.type)) return listOf(rows.joinToString("、") { it.name })
        // A money type gives one line per row with the owed amount inside the money_yuan wording,
        // e.g. due 3000 and paid 1000 shows 20.00.
        return rows.map { r ->
            val owed = ((r.member.amountDue ?: 0L) - (r.member.amountPaid ?: 0L)).coerceAtLeast(0L)
            strings.get(R.string.copy_row_money, r.name, strings.get(R.string.copy_owed, money(strings, owed)))
        }
    }
}
