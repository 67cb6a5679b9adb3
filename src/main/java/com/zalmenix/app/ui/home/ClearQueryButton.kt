/*
 * Shows a close button inside the search field only while the query holds text. Tapping it empties
 * the shared query state, and the next recomposition then hides the button again.
 */
package com.zalmenix.app.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.zalmenix.app.R

@Composable
internal fun ClearQueryButton(query: MutableState<String>) {
    if (query.value.isNotEmpty()) {
        IconButton(onClick = { query.value = "" }) {
            Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.cd_clear))
        }
    }
}
