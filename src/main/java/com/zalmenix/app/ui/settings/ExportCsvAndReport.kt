/*
 * Writes one CSV export, picked by kind, to the chosen document and reports the result in a
 * snackbar, suspending until the snackbar is dismissed.
 */
package com.zalmenix.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.zalmenix.app.R

internal suspend fun exportCsvAndReport(
    kind: SaveKind,
    model: SettingsViewModel,
    uri: Uri,
    snackbar: SnackbarHostState,
    context: Context,
) {
    // Only the matching writer runs, and its error message becomes the snackbar text, or the
    // export-failed string if that message is null.
    runCatching {
        when (kind) {
            SaveKind.MEMBERS -> model.writeMembersCsv(uri)
            SaveKind.LEDGER -> model.writeLedgerCsv(uri)
            SaveKind.ACTIVITIES -> model.writeActivitiesCsv(uri)
        }
    }.onSuccess {
        snackbar.showSnackbar(context.getString(R.string.msg_csv_exported))
    }.onFailure { error ->
        snackbar.showSnackbar(
            error.message ?: context.getString(R.string.msg_export_failed),
        )
    }
}
