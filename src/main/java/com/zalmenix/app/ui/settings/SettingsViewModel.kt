/*
 * Holds the settings screen's reads and writes. Preference flows and setters pass straight through
 * to UserPrefs. Backup, restore and CSV export move bytes between repositories and streams that
 * the content resolver opens for a Uri. Each stream-handling step runs on Dispatchers.IO and
 * closes its stream with use, also when the repository throws. When a stream cannot be opened, an
 * IllegalStateException carries localized text from AppStrings, so the caller can show its message
 * directly, as the restoreFrom helper's snackbar does.
 */
package com.zalmenix.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.zalmenix.app.R
import com.zalmenix.app.data.CsvExport
import com.zalmenix.app.data.backup.BackupRepository
import com.zalmenix.app.data.prefs.ThemeMode
import com.zalmenix.app.data.prefs.UserPrefs
import com.zalmenix.app.data.repo.ActivityRepository
import com.zalmenix.app.data.repo.LedgerRepository
import com.zalmenix.app.data.repo.MemberRepository
import com.zalmenix.app.i18n.AppLanguage
import com.zalmenix.app.i18n.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import java.io.File
import java.io.OutputStream

/** A byte-order mark first, so spreadsheet apps read the Chinese text as UTF-8. */
private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

class SettingsViewModel(
    private val appContext: Context,
    private val backupRepository: BackupRepository,
    private val memberRepository: MemberRepository,
    private val activityRepository: ActivityRepository,
    private val ledgerRepository: LedgerRepository,
    private val userPrefs: UserPrefs,
    private val appStrings: AppStrings,
) : ViewModel() {
    // These flows are not collected or cached here; each collector reads UserPrefs directly.
    val sortByStudentNo: Flow<Boolean> = userPrefs.sortByStudentNo
    val themeMode: Flow<ThemeMode> = userPrefs.themeMode
    val appliedLanguage: Flow<AppLanguage> = userPrefs.language

    fun setLanguage(language: AppLanguage) = userPrefs.setLanguage(language)
    fun setTheme(mode: ThemeMode) = userPrefs.setThemeMode(mode)
    fun setMemberSortDefaultByStudentNo(byNo: Boolean) = userPrefs.setSortByStudentNo(byNo)

    // openOutput throws before any data is written if the Uri cannot be opened.
    suspend fun backupTo(uri: Uri) = withContext(Dispatchers.IO) {
        openOutput(uri).use { backupRepository.backupTo(it) }
    }

    /** Replaces all data with the backup at [uri]; throws with the text to show when it cannot. */
    suspend fun restoreFrom(uri: Uri) = withContext(Dispatchers.IO) {
        // openInputStream returning null is turned into an exception whose message is the
        // localized read-backup error.
        val input = appContext.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException(appStrings.get(R.string.err_read_backup))
        input.use { backupRepository.restoreFrom(it) }
    }

    // All three exports share one path: build the CSV text, then write it with a byte-order mark
    // to the chosen Uri.
    suspend fun writeMembersCsv(uri: Uri) = writeCsv(uri, membersCsv())
    suspend fun writeLedgerCsv(uri: Uri) = writeCsv(uri, CsvExport.ledger(appStrings, ledgerRepository.getAll()))
    suspend fun writeActivitiesCsv(uri: Uri) =
        writeCsv(uri, CsvExport.activities(appStrings, activityRepository.snapshotList()))

    suspend fun shareBackupFile(): File = backupRepository.backupFile()

    /** Writes the members CSV into cacheDir/share for sharing. */
    suspend fun membersCsvFile(): File {
        // The CSV text is built before switching to IO; only the file write runs on
        // Dispatchers.IO.
        val csv = membersCsv()
        return withContext(Dispatchers.IO) {
            // mkdirs does nothing when the folder already exists. The file name comes from a
            // localized string, so each call overwrites the previous export of the same name.
            val dir = File(appContext.cacheDir, "share").apply { mkdirs() }
            File(dir, appStrings.get(R.string.csv_members) + ".csv").apply {
                outputStream().use { writeCsv(it, csv) }
            }
        }
    }

    private suspend fun membersCsv() = CsvExport.members(appStrings, memberRepository.getAll())

    private suspend fun writeCsv(uri: Uri, csv: String) = withContext(Dispatchers.IO) {
        openOutput(uri).use { writeCsv(it, csv) }
    }

    // The BOM is written before the UTF-8 bytes on every path, both to a Uri and to the share
    // file.
    private fun writeCsv(out: OutputStream, csv: String) {
        out.write(UTF8_BOM)
        out.write(csv.toByteArray(Charsets.UTF_8))
    }

    private fun openOutput(uri: Uri): OutputStream = appContext.contentResolver.openOutputStream(uri)
        ?: throw IllegalStateException(appStrings.get(R.string.err_write_file))
}
