package com.zalmenix.app.ui.members

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zalmenix.app.R

/** Confirms the pending import, closes the import dialog on success and reports the outcome in a snackbar. */
internal suspend fun importMembers(
    vm: MembersViewModel,
    raw: String,
    snackbar: SnackbarHostState,
    showImport: MutableState<Boolean>,
    context: Context
) {
    // On failure the dialog stays open; an exception with no message shows the generic
    // import-failed text instead.
    runCatching { vm.confirmImport(raw) }
        .onSuccess { showImport.value = false; snackbar.showSnackbar(it) }
        .onFailure { snackbar.showSnackbar(it.message ?: context.getString(R.string.import_failed)) }
}
