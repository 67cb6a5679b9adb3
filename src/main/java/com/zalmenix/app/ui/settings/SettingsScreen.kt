/*
 * Builds the settings screen and wires its buttons to system document pickers for CSV export, zip
 * backup and restore, passing each picked URI to helpers that report the outcome in a snackbar.
 * Picker results arrive later in callbacks, so remembered state carries the intent across that
 * gap: which table to export, or which archive awaits confirmation. Restore and maintenance tell
 * the caller about changed data through onDataChanged. A separate helper shares a local file
 * through a content URI and the system chooser.
 */
package com.zalmenix.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.R
import com.zalmenix.app.data.prefs.ThemeMode
import com.zalmenix.app.di.AppViewModelFactory
import com.zalmenix.app.i18n.AppLanguage
import kotlinx.coroutines.launch
import java.io.File

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onDataChanged: () -> Unit = {}) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not ClassRecordApp; its
    // container is what the factory needs.
    val app = context.applicationContext as ClassRecordApp
    // A new factory is built on every recomposition, but viewModel() returns the instance already
    // held by the current owner, so the factory is only used when that instance is first created.
    val factory = AppViewModelFactory(app.container)
    val vm: SettingsViewModel = viewModel(factory = factory)
    // These initial values show until the preference flows emit, and collection pauses while the
    // lifecycle is below STARTED.
    val sortByStudentNo by vm.sortByStudentNo.collectAsStateWithLifecycle(initialValue = true)
    val theme by vm.themeMode.collectAsStateWithLifecycle(initialValue = ThemeMode.SYSTEM)
    val lang by vm.appliedLanguage.collectAsStateWithLifecycle(initialValue = AppLanguage.SYSTEM)
    val uriHandler = LocalUriHandler.current
    // This one host state goes to the Scaffold and to every report helper and MaintenanceSection,
    // so all their messages appear in the same place.
    val snackbar = remember { SnackbarHostState() }
    // Coroutines launched here are cancelled when the screen leaves composition, including any
    // backup, export or restore still running.
    val scope = rememberCoroutineScope()
    // 待确认的还原来源 URI（弹确认框，避免误点整库覆盖）
    var pendingRestore by remember { mutableStateOf<Uri?>(null) }
    // CSV 导出：记下导出哪张表
    var pendingSave by remember { mutableStateOf<SaveKind?>(null) }

    // 备份到本地：用系统文件选择器"另存为"弹窗，写到用户选的位置
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch { backupAndReport(vm, uri, snackbar, context) }
    }
    // 从本地还原：选择器选 .zip → 进入确认
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) pendingRestore = uri
    }
    // CSV 单表：弹窗选存储位置 → 写入该位置（导出哪张表看 pendingSave）
    val csvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri ->
        val kind = pendingSave
        // The kind is read and cleared before the null check, so cancelling the picker (uri null)
        // also drops the armed table. For example, tapping members export and backing out leaves
        // pendingSave null and writes nothing.
        pendingSave = null
        // A null kind means no export button armed the launcher, so nothing is written even if a
        // URI came back.
        if (uri != null && kind != null) scope.launch { exportCsvAndReport(kind, vm, uri, snackbar, context) }
    }

    // 备份文件名取自本地化资源（在可组合作用域解析好）。
    val backupFileName = stringResource(R.string.settings_backup_file)
    // CSV 表名同样随语言切换（作为建议的文件名）。
    val csvMemberName = stringResource(R.string.csv_members)
    // These names are resolved in composable scope because the click lambdas below cannot call
    // stringResource. Each becomes the suggested name, e.g. "<name>.csv", which the user may still
    // change in the picker.
    val csvActivityName = stringResource(R.string.csv_activities)
    val csvLedgerName = stringResource(R.string.csv_ledger)
    // 关于页 GitHub 链接：在可组合作用域解析一次再传入。
    val githubUrl = stringResource(R.string.about_github_url)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // ① 数据：按表导出 CSV
            SettingsScreenSection(
                title = stringResource(R.string.settings_data),
                description = stringResource(R.string.settings_data_desc),
            ) {
                // pendingSave is set before launch so the single shared csvLauncher callback knows
                // which of the three tables to write.
                SettingsFormatPill(stringResource(R.string.settings_export_csv), { pendingSave = SaveKind.MEMBERS; csvLauncher.launch("$csvMemberName.csv") })
            }
            Spacer(Modifier.height(16.dp))
            SettingsLedgerDataSection(
                onExportCsv = { pendingSave = SaveKind.LEDGER; csvLauncher.launch("$csvLedgerName.csv") },
            )
            Spacer(Modifier.height(16.dp))
            SettingsActivitySection(
                onExportCsv = { pendingSave = SaveKind.ACTIVITIES; csvLauncher.launch("$csvActivityName.csv") },
            )
            Spacer(Modifier.height(24.dp))

            // ② 显示：界面语言、外观、默认排序
            SettingsDisplaySection(
                language = lang,
                themeMode = theme,
                sortByStudentNo = sortByStudentNo,
                onLanguageChange = vm::setLanguage,
                onThemeChange = vm::setTheme,
                onSortByStudentNoChange = vm::setMemberSortDefaultByStudentNo,
            )
            // Picking an archive only stores its URI. The dialog at the end of this function shows
            // while pendingRestore is non-null, each of its buttons clears it first, and
            // onDataChanged fires only when restoreFrom returns true.
            Spacer(Modifier.height(16.dp))

            // ③ 备份
            BackupSection(
                backupFileName = backupFileName,
                onSaveNow = { saveLauncher.launch(backupFileName) },
                onRestore = { openLauncher.launch(arrayOf("application/zip")) },
            )

            // MaintenanceSection gets the same view model, scope, snackbar and context, so its
            // work runs and reports the same way as the sections above.
            Spacer(Modifier.height(24.dp))

            // ④ 维护：完成后通知调用方数据已变化
            MaintenanceSection(
                vm = vm,
                scope = scope,
                snackbar = snackbar,
                context = context,
                onDataChanged = onDataChanged,
            )

            // openUri runs inside runCatching, so any exception it throws, such as when no app
            // handles the link, is discarded instead of crashing the screen.
            Spacer(Modifier.height(24.dp))

            // ⑤ 其他（关于页）
            SettingsOtherSection(
                githubUrl = githubUrl,
                onOpenLink = { url -> runCatching { uriHandler.openUri(url) } },
            )
        }
    }

    // 还原确认：覆盖性、不可撤销，必须明确确认
    pendingRestore?.let { uri ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            confirmButton = { TextButton(onClick = { pendingRestore = null; scope.launch { if (restoreFrom(vm, uri, snackbar, context)) onDataChanged() } }) { Text(stringResource(R.string.settings_restore_confirm)) } },
            dismissButton = { TextButton(onClick = { pendingRestore = null }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.settings_restore_title)) },
            text = { Text(stringResource(R.string.settings_restore_body)) },
        )
    }
}

/**
 * Turns a file in app storage into a content URI under the authority "<package>.fileprovider".
 * getUriForFile throws IllegalArgumentException if the file lies outside the provider's configured
 * paths.
 */
fun shareFile(context: Context, file: File, mime: String, title: String) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this grant the receiving app could not read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Wrapping the intent in a chooser makes the user pick a target app each time, with title as
    // the chooser heading.
    context.startActivity(Intent.createChooser(send, title))
}
