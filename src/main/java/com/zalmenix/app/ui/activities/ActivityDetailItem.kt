/*
 * Renders the header block of an activity's detail list: badges for type, scope and archived
 * state, an optional deadline, note and split total, a progress line, filter chips, and a column
 * of copy, share and ledger buttons. Everything it shows comes in through parameters. It keeps no
 * state of its own; it writes to the caller-owned rollCall and rollIndex states and asks the view
 * model to flip the unfinished-only filter. The copy buttons build their text at click time and
 * launch a coroutine on the given scope only for the confirmation snackbar. The unfinished-report
 * share and the ledger mark run wholly inside launched coroutines.
 */
package com.zalmenix.app.ui.activities

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zalmenix.app.R
import com.zalmenix.app.data.ActivityTemplates
import com.zalmenix.app.data.Money
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.repo.ActivityDetail
import com.zalmenix.app.i18n.AppStrings
import com.zalmenix.app.i18n.DateFormats
import com.zalmenix.app.ui.components.ScopeChip
import com.zalmenix.app.ui.components.TypeChip
import com.zalmenix.app.ui.theme.appColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared as an extension on LazyItemScope, so it can be called only from inside a lazy list's
 * item content. The caller supplies the context, clipboard, coroutine scope and snackbar host that
 * the button handlers use.
 */
@Composable
internal fun LazyItemScope.ActivityDetailItem(
    detail: ActivityDetail,
    type: ActivityType,
    context: Context,
    clipboard: ClipboardManager,
    strings: AppStrings,
    scope: CoroutineScope,
    shareReminderTitle: String,
    vm: ActivityDetailViewModel,
    shareUnfinishedTextTitle: String,
    onlyUnfinished: Boolean,
    rollCall: MutableState<Boolean>,
    rollIndex: MutableState<Int>,
    snackbar: SnackbarHostState,
    alreadyInLedger: Boolean,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TypeChip(type)
            ScopeChip(detail.scopeLabel, detail.activity.scopeType)
            // The chip is disabled and its onClick does nothing, so it acts as a read-only
            // "archived" badge beside the type and scope chips.
            if (detail.activity.archived) AssistChip(
                onClick = {},
                label = { Text(stringResource(R.string.archived_badge)) },
                enabled = false,
            )
        }
        // Copying the deadline into a local gives a non-null value inside the if, which formatDate
        // can then take directly.
        val deadline = detail.activity.deadline
        if (deadline != null) {
            Text(
                stringResource(R.string.deadline_prefix, DateFormats.formatDate(context, deadline)),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        detail.activity.note?.let { n ->
            Text(n, style = MaterialTheme.typography.bodyMedium)
        }
        // The total line appears only for SPLIT with a non-null totalAmount, and that check is
        // what makes it non-null below.
        if (type == ActivityType.SPLIT && detail.activity.totalAmount != null) {
            Text(
                stringResource(R.string.total_prefix, Money.formatDisplay(context, detail.activity.totalAmount)),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(8.dp))
        // Both wordings take the same two numbers, doneCount and totalCount. The colour depends
        // only on unfinishedCount: with 5 of 5 done and 0 unfinished the line uses the success
        // colour, while with 3 of 5 done and 2 unfinished it uses the warning colour.
        Text(
            when (type) {
                ActivityType.PAYMENT, ActivityType.SPLIT ->
                    stringResource(R.string.progress_paid, detail.doneCount, detail.totalCount)
                else -> stringResource(R.string.progress_prefix, detail.doneCount, detail.totalCount)
            },
            color = if (detail.unfinishedCount == 0) MaterialTheme.appColors.success else MaterialTheme.appColors.warning,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            when (type) {
                ActivityType.PAYMENT, ActivityType.SPLIT -> stringResource(R.string.hint_tap_payment)
                ActivityType.ATTENDANCE -> stringResource(R.string.hint_tap_attendance)
                ActivityType.CHECKLIST -> stringResource(R.string.hint_tap_checklist)
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The chip shows onlyUnfinished and sends its negation to the view model. Its selected
            // look changes only when the caller passes the new flag back in.
            FilterChip(
                selected = onlyUnfinished,
                onClick = { vm.setOnlyUnfinished(!onlyUnfinished) },
                label = { Text(unfinishedOnlyFilterLabel(type)) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.appColors.warningContainer,
                    selectedLabelColor = MaterialTheme.appColors.onWarning,
                ),
            )
            if (type == ActivityType.ATTENDANCE) {
                // Toggling continuous roll call in either direction also resets rollIndex to 0. A
                // newly started roll call therefore begins at index 0 rather than where the last
                // one stopped.
                FilterChip(
                    selected = rollCall.value,
                    onClick = { rollCall.value = !rollCall.value; rollIndex.value = 0 },
                    label = { Text(stringResource(R.string.roll_call_continuous)) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.appColors.attendance.container,
                        selectedLabelColor = MaterialTheme.appColors.attendance.onContainer,
                    ),
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.wechat_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // The reminder is rebuilt from the current detail on every click and placed on the
        // clipboard at once. Only the "copied" confirmation runs in a coroutine on the given
        // scope.
        OutlinedButton(
            onClick = {
                clipboard.setText(AnnotatedString(ActivityTemplates.buildReminder(strings, detail).text))
                scope.launch { showReminderCopied(snackbar, context) }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.menu_copy_reminder)) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                clipboard.setText(AnnotatedString(ActivityTemplates.buildUnfinished(strings, detail).text))
                scope.launch { showUnfinishedCopied(snackbar, context) }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.menu_copy_unfinished)) }
        Spacer(Modifier.height(8.dp))
        // Sends the same reminder text as the copy button, but as a plain-text ACTION_SEND intent.
        // It is wrapped in a chooser titled shareReminderTitle, so the user picks the target app
        // each time.
        OutlinedButton(
            onClick = {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    setType("text/plain")
                    putExtra(Intent.EXTRA_TEXT, ActivityTemplates.buildReminder(strings, detail).text)
                }
                context.startActivity(Intent.createChooser(intent, shareReminderTitle))
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.share_reminder)) }
        Spacer(Modifier.height(8.dp))
        // Unlike the buttons above, this one passes the view model rather than detail. Building
        // and sharing the unfinished report, plus any snackbar, all happen inside the launched
        // coroutine.
        OutlinedButton(
            onClick = {
                scope.launch {
                    shareUnfinishedReport(vm, context, shareUnfinishedTextTitle, snackbar)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.share_unfinished_text)) }
        // Only PAYMENT and SPLIT activities can be recorded to the ledger. The button is disabled
        // once alreadyInLedger is true and its label switches to the recorded text, so it works
        // only once per activity as seen by the caller.
        if (type == ActivityType.PAYMENT || type == ActivityType.SPLIT) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = {
                    scope.launch { markAsInLedger(vm, snackbar, context) }
                },
                enabled = !alreadyInLedger,
            ) {
                Text(if (alreadyInLedger) stringResource(R.string.recorded_to_ledger) else stringResource(R.string.record_to_ledger))
            }
        }
    }
}
