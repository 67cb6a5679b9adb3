/*
 * Backs up to the chosen document and reports the result in a snackbar.
 */
package com.zalmenix.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.zalmenix.app.R

internal suspend fun backupAndReport(
    model: SettingsViewModel,
    uri: Uri,
    snackbar: SnackbarHostState,
    context: Context,
) {
    // A thrown error's message is shown as-is, and a null message falls back to the generic
    // failure string.
    runCatching { model.backupTo(uri) }
        .onSuccess {
            snackbar.showSnackbar(context.getString(R.string.msg_backup_saved))
        }.onFailure { error ->
            snackbar.showSnackbar(
                error.message ?: context.getString(R.string.msg_backup_failed),
            )
        }
}
