package com.zalmenix.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.zalmenix.app.R

/**
 * Errors from restoreFrom become a snackbar rather than propagating; a null message falls back to
 * the generic failure text. Returns whether the data was replaced.
 */
internal suspend fun restoreFrom(
    model: SettingsViewModel,
    uri: Uri,
    snackbar: SnackbarHostState,
    context: Context,
): Boolean =
    runCatching { model.restoreFrom(uri) }
        .onSuccess {
            snackbar.showSnackbar(context.getString(R.string.msg_restored))
        }.onFailure { error ->
            snackbar.showSnackbar(
                error.message ?: context.getString(R.string.msg_restore_failed),
            )
        }.isSuccess
