/*
 * Holds small pieces for the activity detail screen: the split editor's row model, the status and
 * progress labels, the member column with its coloured status chip, the one-at-a-time roll call
 * pane, and suspend helpers. The composables only read strings and state and pass clicks up
 * through callbacks. The helpers show snackbars or share text through ActivityDetailViewModel.
 * They must run in a coroutine, because showing a snackbar suspends until it is dismissed.
 */
package com.zalmenix.app.ui.activities

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalmenix.app.R
import com.zalmenix.app.data.ActivityTemplates
import com.zalmenix.app.data.Money
import com.zalmenix.app.data.SplitPlan
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.MemberStatus
import com.zalmenix.app.data.repo.ActivityMemberRow
import com.zalmenix.app.ui.theme.appColors

/** One member's line in the split plan editor; a non-blank customYuan is a fixed amount. */
data class SplitRowUi(
    val memberId: Long,
    val name: String,
    val studentNo: String?,
    val included: Boolean = true,
    val weight: Int = 1,
    val customYuan: String = "",
) {
    /**
     * A blank customYuan gives a null fixed amount. Otherwise the text goes through
     * Money.parseYuanToFen, and its result is passed on as is.
     */
    fun toShare(): SplitPlan.Share =
        SplitPlan.Share(included, weight, customYuan.takeIf { it.isNotBlank() }?.let { Money.parseYuanToFen(it) })
}

/**
 * The result fits the remark argument of markStatus, where a null is left out of the joined
 * message.
 */
object ActivityRemarkComposer {
    /** The paid amount a SPLIT member brings in, shown beside the status change; null otherwise. */
    fun splitPaidRemark(type: ActivityType, amountPaid: Long?): String? =
        amountPaid?.takeIf { type == ActivityType.SPLIT && it > 0L }?.let { Money.formatFen(it) }
}

/**
 * The three counts fill the resource's placeholders in the order participated, pending, excluded.
 */
@Composable
fun activityProgressLabel(participated: Int, pending: Int, excluded: Int): String =
    stringResource(R.string.detail_progress_counts, participated, pending, excluded)

/**
 * Amounts arrive in fen and are turned into text by the caller's money function, such as
 * ActivityDetailViewModel.money, before they fill the placeholders.
 */
@Composable
fun activitySplitProgressLabel(total: Long, paid: Long, unpaid: Long, money: (Long) -> String): String =
    stringResource(R.string.payment_due_fmt, money(total), money(paid), money(unpaid))

/**
 * Attendance has its own not-checked-in wording, and every other type shares the generic
 * unfinished label.
 */
@Composable
fun unfinishedOnlyFilterLabel(type: ActivityType): String = stringResource(
    if (type == ActivityType.ATTENDANCE) R.string.filter_attendance_not_checked_in else R.string.filter_unfinished_only
)

/**
 * The wording depends on both values. PAID and PENDING read differently for ATTENDANCE and
 * CHECKLIST, while PAYMENT and SPLIT fall through to the paid and unpaid labels. EXCUSED reads the
 * same for every type.
 */
@Composable
private fun statusLabel(type: ActivityType, status: MemberStatus): String = stringResource(
    when (status) {
        MemberStatus.EXCUSED -> R.string.status_excused
        MemberStatus.PAID -> when (type) {
            ActivityType.ATTENDANCE -> R.string.status_done_attendance
            ActivityType.CHECKLIST -> R.string.status_done_checklist
            else -> R.string.status_paid
        }
        MemberStatus.PENDING -> when (type) {
            ActivityType.ATTENDANCE -> R.string.status_pending_attendance
            ActivityType.CHECKLIST -> R.string.status_pending_checklist
            else -> R.string.status_unpaid
        }
    }
)

/** A member's name with a status chip, the support line and the row's extra buttons, wrapped onto more lines as needed. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ActivityMemberColumn(
    name: String,
    status: MemberStatus,
    support: String,
    type: ActivityType,
    modifier: Modifier = Modifier,
    extraActions: @Composable () -> Unit,
) {
    val colors = MaterialTheme.appColors
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            // The chip's colour follows the status and is paired with a matching content colour:
            // PAID on success, PENDING on the warning container, EXCUSED on the surface variant.
            Surface(
                color = when (status) {
                    MemberStatus.PAID -> colors.success
                    MemberStatus.PENDING -> colors.warningContainer
                    MemberStatus.EXCUSED -> MaterialTheme.colorScheme.surfaceVariant
                },
                contentColor = when (status) {
                    MemberStatus.PAID -> MaterialTheme.colorScheme.surface
                    MemberStatus.PENDING -> colors.onWarning
                    MemberStatus.EXCUSED -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                shape = RoundedCornerShape(8.dp),
            ) {
                Text(
                    statusLabel(type, status),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
        }
        // An empty support string adds no line, so no blank gap is left.
        if (support.isNotEmpty()) {
            Text(support, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { extraActions() }
    }
}

/** Roll call, one member at a time; current is 0-based. */
@Composable
fun RollCallPane(
    current: Int,
    total: Int,
    row: ActivityMemberRow?,
    onPaid: () -> Unit,
    onUnpaid: () -> Unit,
    onExcused: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onExit: () -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (row == null) {
            Text(stringResource(R.string.roll_none))
        } else {
            // current is 0-based, so the first member shows as 1 of total.
            Text(stringResource(R.string.roll_progress, current + 1, total))
            Text(row.name, style = MaterialTheme.typography.headlineSmall)
            // The status line always uses attendance wording, whatever the activity's type.
            Text(statusLabel(ActivityType.ATTENDANCE, row.member.status), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Button(onClick = onPaid) { Text(stringResource(R.string.roll_present, row.name)) }
            OutlinedButton(onClick = onUnpaid) { Text(stringResource(R.string.roll_absent, row.name)) }
            OutlinedButton(onClick = onExcused) { Text(stringResource(R.string.roll_excused, row.name)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Prev is disabled on the first member and skip on the last; for example, with
                // total 5, current 4 disables skip. The pane does not bound current itself.
                TextButton(onClick = onPrev, enabled = current > 0) { Text(stringResource(R.string.roll_prev)) }
                TextButton(onClick = onNext, enabled = current < total - 1) { Text(stringResource(R.string.roll_skip)) }
            }
        }
        // Exit sits outside the null check, so the pane can be left even when there is no row.
        OutlinedButton(onClick = onExit) { Text(stringResource(R.string.roll_exit)) }
    }
}

suspend fun showReminderCopied(snackbar: SnackbarHostState, context: Context) {
    snackbar.showSnackbar(context.getString(R.string.msg_copied_reminder))
}

suspend fun showUnfinishedCopied(snackbar: SnackbarHostState, context: Context) {
    snackbar.showSnackbar(context.getString(R.string.msg_copied_unfinished))
}

/** Shares the unfinished list as text through the chooser titled [title]. */
suspend fun shareUnfinishedReport(vm: ActivityDetailViewModel, context: Context, title: String, snackbar: SnackbarHostState) {
    // Reads the latest snapshot once. Before the detail has loaded it is null, and the
    // share-failed message is shown instead.
    val detail = vm.detail.value
    if (detail == null) {
        snackbar.showSnackbar(context.getString(R.string.msg_share_failed))
        return
    }
    vm.shareText(context, title = title, text = ActivityTemplates.buildUnfinished(vm.appStrings, detail).text)
}

suspend fun markAsInLedger(vm: ActivityDetailViewModel, snackbar: SnackbarHostState, context: Context) {
    // Only forwards the call; the lock, the duplicate check and the message all live in
    // addToLedger.
    vm.addToLedger(snackbar, context)
}
