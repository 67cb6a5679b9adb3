/*
 * Composable pieces of the settings page. Each one takes current values and callbacks from its
 * caller and keeps no state of its own, except the privacy-policy dialog flag in
 * SettingsOtherSection. Most titled blocks go through SettingsScreenSection, which lays out a
 * title, an optional description and a wrapping row of chips or other content. Choices and
 * switches report changes upward through callbacks and never write settings themselves.
 * MaintenanceSection is the one piece that starts work itself: it launches file sharing on the
 * caller's coroutine scope and turns any failure into a snackbar.
 */
package com.zalmenix.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalmenix.app.BuildConfig
import com.zalmenix.app.R
import com.zalmenix.app.data.prefs.ThemeMode
import com.zalmenix.app.i18n.AppLanguage
import com.zalmenix.app.i18n.DateFormats
import com.zalmenix.app.ui.privacy.PrivacyPolicyBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/** A titled block of the settings page; a blank description is left out. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreenSection(title: String, description: String, content: @Composable () -> Unit) {
    // The 4dp spacing separates the title, the description and the content row.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        if (description.isNotBlank()) {
            Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // FlowRow lets chips wrap onto a new line when the screen is too narrow to fit them side
        // by side, with 8dp between chips on a line.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/**
 * An action chip with no selected state, used for the one-shot actions on this page: exports,
 * backup, restore and sharing.
 */
@Composable
fun SettingsFormatPill(label: String, onClick: () -> Unit) {
    AssistChip(onClick = onClick, label = { Text(label) })
}

@Composable
fun SettingsLedgerDataSection(onExportCsv: () -> Unit) {
    // The empty description is skipped by the isNotBlank check in SettingsScreenSection, so this
    // block shows only its title and one export chip.
    SettingsScreenSection(stringResource(R.string.ledger_title), "") {
        SettingsFormatPill(stringResource(R.string.settings_export_ledger), onExportCsv)
    }
}

@Composable
fun SettingsActivitySection(onExportCsv: () -> Unit) {
    SettingsScreenSection(stringResource(R.string.home_activities), "") {
        SettingsFormatPill(stringResource(R.string.settings_export_activities), onExportCsv)
    }
}

/**
 * Each option pairs a value with a string resource id for its label. A chip shows as selected when
 * its value equals selected. Tapping any chip, including the one already selected, calls onSelect
 * with that chip's value; the caller must feed the new value back in as selected for the highlight
 * to move.
 */
@Composable
private fun <T> ChoiceChips(options: List<Pair<T, Int>>, selected: T, onSelect: (T) -> Unit) {
    options.forEach { (value, label) ->
        FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(stringResource(label)) })
    }
}

@Composable
fun SettingsDisplaySection(
    language: AppLanguage,
    themeMode: ThemeMode,
    sortByStudentNo: Boolean,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (ThemeMode) -> Unit,
    onSortByStudentNoChange: (Boolean) -> Unit,
) {
    // The three sections stack with 16dp between them, wider than the 4dp used inside each
    // section.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SettingsScreenSection(stringResource(R.string.settings_language_title), stringResource(R.string.settings_language_desc)) {
            ChoiceChips(
                listOf(AppLanguage.SYSTEM to R.string.lang_system, AppLanguage.ZH to R.string.lang_zh, AppLanguage.EN to R.string.lang_en),
                language,
                onLanguageChange,
            )
        }
        SettingsScreenSection(stringResource(R.string.settings_theme_title), stringResource(R.string.settings_theme_desc)) {
            ChoiceChips(
                listOf(ThemeMode.SYSTEM to R.string.theme_system, ThemeMode.LIGHT to R.string.theme_light, ThemeMode.DARK to R.string.theme_dark),
                themeMode,
                onThemeChange,
            )
        }
        SettingsScreenSection(stringResource(R.string.settings_sort_title), stringResource(R.string.settings_sort_desc)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight of 1f lets the label take all the width the switch does not need,
                // which pushes the switch to the row's end.
                Text(stringResource(R.string.settings_sort_by_no), Modifier.weight(1f))
                Switch(checked = sortByStudentNo, onCheckedChange = onSortByStudentNoChange)
            }
        }
    }
}

/**
 * backupFileName is shown as plain text after the two chips. Because it sits inside the section's
 * FlowRow, it wraps below them when space runs out.
 */
@Composable
fun BackupSection(backupFileName: String, onSaveNow: () -> Unit, onRestore: () -> Unit) {
    SettingsScreenSection(stringResource(R.string.settings_backup_title), stringResource(R.string.settings_backup_desc)) {
        SettingsFormatPill(stringResource(R.string.settings_backup_save), onSaveNow)
        SettingsFormatPill(stringResource(R.string.settings_backup_restore), onRestore)
        Text(backupFileName, style = MaterialTheme.typography.bodySmall)
    }
}

/** Sharing a backup or the members CSV; neither changes data, so onDataChanged is not called. */
@Composable
fun MaintenanceSection(
    vm: SettingsViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    context: Context,
    @Suppress("UNUSED_PARAMETER") onDataChanged: () -> Unit,
) {
    // Both share titles are read here during composition, because stringResource is composable and
    // cannot be called inside the coroutine that share launches.
    val backupTitle = stringResource(R.string.share_backup)
    val csvTitle = stringResource(R.string.share_members_csv)
    // file is a suspend producer, so the file is built inside the launched coroutine rather than
    // on the click itself. Main.immediate runs at once when the caller is already on the main
    // thread. Any exception, from building the file or from shareFile, ends in the same generic
    // share-failed snackbar, and the exception's own message is not shown.
    fun share(file: suspend () -> File, mime: String, title: String) {
        scope.launch(Dispatchers.Main.immediate) {
            runCatching { shareFile(context, file(), mime, title) }
                .onFailure { snackbar.showSnackbar(context.getString(R.string.msg_share_failed)) }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // vm::shareBackupFile and vm::membersCsvFile are suspend references that match share's
        // file parameter; only the MIME type and chooser title differ between the two chips.
        SettingsFormatPill(stringResource(R.string.settings_backup_share)) { share(vm::shareBackupFile, "application/zip", backupTitle) }
        SettingsFormatPill(stringResource(R.string.settings_share_members_csv)) { share(vm::membersCsvFile, "text/csv", csvTitle) }
    }
}

@Composable
fun SettingsOtherSection(githubUrl: String, onOpenLink: (String) -> Unit) {
    // The context is needed because DateFormats.formatBuildTime takes it to format the build time.
    val context = LocalContext.current
    var showPolicy by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.settings_about_title), style = MaterialTheme.typography.titleMedium)
        // The version and build time come from BuildConfig fields fixed when the app is built.
        Text("${stringResource(R.string.settings_about_version)} ${BuildConfig.VERSION_NAME}")
        Text("${stringResource(R.string.settings_about_updated)} ${DateFormats.formatBuildTime(context, BuildConfig.BUILD_TIME_ISO)}")
        TextButton(onClick = { onOpenLink(githubUrl) }) { Text(stringResource(R.string.settings_about_open_github)) }
        TextButton(onClick = { showPolicy = true }) { Text(stringResource(R.string.settings_privacy_policy)) }
    }
    if (showPolicy) {
        // The policy follows the language the screen's resources are shown in.
        val english = context.resources.configuration.locales[0].language == "en"
        // heightIn caps the policy at 480dp and verticalScroll lets longer text scroll inside the
        // dialog. Both the OK button and a dismiss outside the dialog clear showPolicy.
        AlertDialog(
            onDismissRequest = { showPolicy = false },
            title = { Text(stringResource(R.string.privacy_policy_title)) },
            text = {
                PrivacyPolicyBody(english = english, modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()))
            },
            confirmButton = { TextButton(onClick = { showPolicy = false }) { Text(stringResource(R.string.action_ok)) } },
        )
    }
}
