/*
 * Supplies a row-scoped toolbar icon button whose only effect is to set the caller's shared
 * showImport state to true.
 */
package com.zalmenix.app.ui.members

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zalmenix.app.R

@Composable
internal fun RowScope.MembersImportButton(showImport: MutableState<Boolean>) {
    // This only ever sets true; whoever owns the state must reset it to false to hide what it
    // shows.
    IconButton(onClick = { showImport.value = true }) {
        Icon(Icons.Filled.FileUpload, contentDescription = stringResource(R.string.cd_bulk_import))
    }
}
