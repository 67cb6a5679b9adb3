/*
 * Supplies the activity detail's top bar: the title, the back button and the overflow menu
 * content. The menu class captures the current detail, the view model and the screen's mutable
 * state holders. Each item either writes one of those holders or launches work in the given scope,
 * and any click first sets menuOpen to false. The copied summary is built with AppStrings, so it
 * follows the stored app language.
 */
package com.zalmenix.app.ui.activities

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import com.zalmenix.app.R
import com.zalmenix.app.data.ActivityTemplates
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.repo.ActivityDetail
import com.zalmenix.app.i18n.AppStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ActivityDetailTopAppBarTitle(current: ActivityDetail) {
    // Long titles are cut to a single line that ends in an ellipsis.
    Text(current.activity.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
fun ActivityDetailTopAppBarNavigation(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
    }
}

/** The detail's overflow menu; every item closes the menu first. */
internal class ActivityDetailTopAppBarMenuContent(
    private val current: ActivityDetail,
    private val clipboard: ClipboardManager,
    private val appStrings: AppStrings,
    private val context: Context,
    private val scope: CoroutineScope,
    private val shareReminderTitle: String,
    private val vm: ActivityDetailViewModel,
    private val shareProgressTitle: String,
    private val shareUnfinishedCsvTitle: String,
    private val menuOpen: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val reuseTitle: MutableState<String?>,
    private val splitEditor: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // reuseTitle takes this activity's title. ActivityDetailViewModel.reuseAs is the call that
        // trims a title and creates the copy.
        item(R.string.menu_new_period) { reuseTitle.value = current.activity.title }
        // Only SPLIT activities offer the split adjustment entry.
        if (current.activity.type == ActivityType.SPLIT) item(R.string.menu_adjust_split) { splitEditor.value = true }
        item(R.string.menu_share_reminder) {
            // shareText is a suspend function, so even this plain intent launch has to run in the
            // scope.
            scope.launch {
                vm.shareText(context, title = shareReminderTitle, text = ActivityTemplates.buildReminder(appStrings, current).text)
            }
        }
        item(R.string.menu_copy_summary) {
            // The copy happens at once on the click; only the snackbar, which suspends, needs the
            // coroutine.
            clipboard.setText(AnnotatedString(summary()))
            scope.launch { snackbar.showSnackbar(context.getString(R.string.msg_copied)) }
        }
        item(R.string.menu_copy_reminder) {
            clipboard.setText(AnnotatedString(ActivityTemplates.buildReminder(appStrings, current).text))
            scope.launch { showReminderCopied(snackbar, context) }
        }
        item(R.string.menu_copy_unfinished) {
            clipboard.setText(AnnotatedString(ActivityTemplates.buildUnfinished(appStrings, current).text))
            scope.launch { showUnfinishedCopied(snackbar, context) }
        }
        item(R.string.menu_export_csv) {
            scope.launch { vm.shareCsv(context, title = shareProgressTitle, onlyUnfinished = false) }
        }
        item(R.string.menu_export_unfinished_csv) {
            scope.launch { vm.shareCsv(context, title = shareUnfinishedCsvTitle, onlyUnfinished = true) }
        }
        // archived is read once per composition, so the label and the flag passed to archive
        // agree: an archived activity shows unarchive and calls archive(false).
        val archived = current.activity.archived
        item(if (archived) R.string.menu_unarchive else R.string.menu_archive) {
            scope.launch { vm.archive(!archived, snackbar) }
        }
    }

    @Composable
    private fun item(label: Int, onClick: () -> Unit) {
        DropdownMenuItem(
            text = { Text(stringResource(label)) },
            onClick = {
                menuOpen.value = false
                onClick()
            },
        )
    }

    /** Title, type, progress and, for money activities, the due/paid/outstanding totals. */
    private fun summary(): String {
        // The when covers all four types with no else, so adding an ActivityType fails to compile
        // here until the new type gets a label.
        val type = when (current.activity.type) {
            ActivityType.ATTENDANCE -> R.string.type_attendance
            ActivityType.PAYMENT -> R.string.type_payment
            ActivityType.SPLIT -> R.string.type_split
            ActivityType.CHECKLIST -> R.string.type_checklist
        }
        return buildList {
            add(current.activity.title)
            add(appStrings.get(R.string.copy_type_line, appStrings.get(type)))
            add(appStrings.get(R.string.copy_progress_line, current.doneCount, current.totalCount))
            // Only PAYMENT and SPLIT add the due, paid and remaining lines, each amount formatted
            // through vm.money. Other types stop after the progress line.
            if (current.activity.type == ActivityType.PAYMENT || current.activity.type == ActivityType.SPLIT) {
                add(appStrings.get(R.string.copy_due_total, vm.money(current.splitTotal)))
                add(appStrings.get(R.string.copy_paid_total, vm.money(current.splitPaid)))
                add(appStrings.get(R.string.copy_remaining_total, vm.money(current.splitUnpaid)))
            }
        }.joinToString("\n")
    }
}
