/*
 * Applies an edited split through the view model, closing the split editor only when the call
 * returns without throwing and otherwise reporting the failure in a snackbar.
 */
package com.zalmenix.app.ui.activities

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zalmenix.app.R

internal class ActivityDetailApplySplitAction(
  private val vm: ActivityDetailViewModel,
  private val totalYuan: MutableState<String>,
  private val rows: MutableState<List<SplitRowUi>>,
  private val splitEditor: MutableState<Boolean>,
  private val snackbar: SnackbarHostState,
  private val context: Context,
) {
  suspend operator fun invoke() {
    // Any exception thrown by applySplit counts as failure; its message is shown, or the
    // save-failed string when the message is null.
    runCatching {
      vm.applySplit(
        totalYuan.value,
        rows.value,
      )
    }.onSuccess { splitEditor.value = false }
      .onFailure { e -> snackbar.showSnackbar(e.message ?: context.getString(R.string.err_save_failed)) }
  }
}
