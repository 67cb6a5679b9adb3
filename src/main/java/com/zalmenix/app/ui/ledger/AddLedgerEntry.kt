/*
 * Calls the view model's add inside runCatching. On success it closes the add dialog. On failure
 * it shows the exception message in a snackbar, or the save-failed string when there is no
 * message.
 */
package com.zalmenix.app.ui.ledger

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.zalmenix.app.R
import com.zalmenix.app.data.entity.LedgerType

internal suspend fun addLedgerEntry(
    vm: LedgerViewModel,
    type: LedgerType,
    wholeYuan: String,
    title: String,
    note: String,
    showAddDialog: MutableState<Boolean>,
    snackbarHost: SnackbarHostState,
    context: Context,
) {
    val addResult = runCatching {
        vm.add(type, wholeYuan, title, note)
    }
    addResult.onSuccess { showAddDialog.value = false }
    // showSnackbar suspends until the snackbar is dismissed, so this function returns only after
    // that.
    addResult.onFailure { e ->
        snackbarHost.showSnackbar(
            message = e.message ?: context.getString(R.string.err_save_failed),
        )
    }
}
