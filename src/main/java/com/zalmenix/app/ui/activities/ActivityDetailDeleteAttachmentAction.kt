/*
 * Deletes the proof attachment of one member row through the view model and reports either outcome
 * in a snackbar.
 */
package com.zalmenix.app.ui.activities

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.zalmenix.app.R
import com.zalmenix.app.data.repo.ActivityMemberRow

internal class ActivityDetailDeleteAttachmentAction(
  private val vm: ActivityDetailViewModel,
  private val editRow: ActivityMemberRow,
  private val snackbar: SnackbarHostState,
  private val context: Context,
) {
  suspend operator fun invoke() {
    // On failure the exception message is preferred, with the delete-failed string used when that
    // message is null.
    runCatching { vm.deleteAttachment(editRow) }
      .onSuccess { snackbar.showSnackbar(context.getString(R.string.proof_deleted)) }
      .onFailure { e ->
        snackbar.showSnackbar(e.message ?: context.getString(R.string.proof_delete_failed))
      }
  }
}
