/*
 * Saves a picked file as an attachment for a member row through the view model, then reports the
 * outcome in a snackbar.
 */
package com.zalmenix.app.ui.activities

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState

import com.zalmenix.app.R
import com.zalmenix.app.data.repo.ActivityMemberRow

internal suspend fun saveAttachmentWithFeedback(
    model: ActivityDetailViewModel,
    row: ActivityMemberRow,
    uri: Uri,
    snackbar: SnackbarHostState,
    context: Context,
) {
    // Anything thrown by saveAttachment ends here instead of reaching the caller; the failure
    // snackbar shows the error's own message, or the generic failure text when the message is
    // null.
    runCatching { model.saveAttachment(row, uri) }
        .onSuccess { snackbar.showSnackbar(context.getString(R.string.proof_saved)) }
        .onFailure { error ->
            snackbar.showSnackbar(error.message ?: context.getString(R.string.proof_save_failed))
        }
}
