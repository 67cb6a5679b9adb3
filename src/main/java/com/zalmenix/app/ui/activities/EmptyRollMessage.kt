/*
 * Supplies a lazy-list item that shows a padded, muted message when the roll has no rows to list.
 */
package com.zalmenix.app.ui.activities

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zalmenix.app.R

/**
 * The state is read inside the lambda rather than when it is built, so the text follows later
 * changes of the filter.
 */
internal fun emptyRollMessage(
    onlyUnfinished: State<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        if (onlyUnfinished.value) stringResource(R.string.no_unfinished_members)
        else stringResource(R.string.no_member_snapshot),
        modifier = Modifier.padding(24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
