/*
 * Saves the due, paid and note text plus an optional paid flag for one member row, and on success
 * clears the shared editing state so the edit UI can close.
 */
package com.zalmenix.app.ui.activities

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zalmenix.app.R
import com.zalmenix.app.data.repo.ActivityMemberRow

internal class ActivityDetailSaveAmountsAction(
  private val vm: ActivityDetailViewModel,
  private val editRow: ActivityMemberRow,
  private val due: String,
  private val paid: String,
  private val note: String,
  private val markPaid: Boolean?,
  private val editing: MutableState<ActivityMemberRow?>,
  private val snackbar: SnackbarHostState,
  private val context: Context,
) {
  suspend operator fun invoke() {
    runCatching {
      vm.saveAmounts(
        editRow,
        due,
        paid,
        note,
        markPaid,
      )
    }.onSuccess {
      // Editing is cleared only on success, so a failed save keeps the same row in editing while
      // its error shows in a snackbar.
      editing.value = null
    }.onFailure { e ->
      snackbar.showSnackbar(e.message ?: context.getString(R.string.msg_save_detail))
    }
  }
}
