/*
 * Draws the activities heading, a search field and two archive filter chips as one lazy list item.
 * User input is written straight into the caller's query and archiveFilter states, so anything
 * that reads those states recomposes when the user types or taps a chip. This function only edits
 * the two values and does no filtering itself.
 */
package com.zalmenix.app.ui.home

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zalmenix.app.R

@Composable
internal fun LazyItemScope.ActivitySearchAndFilters(
    query: MutableState<String>,
    archiveFilter: MutableState<ActivityArchiveFilter>,
) {
    Spacer(Modifier.height(4.dp))
    Text(
        stringResource(R.string.home_activities),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.height(8.dp))
    // The field shows query.value and replaces it on each keystroke. A change made elsewhere, such
    // as ClearQueryButton setting it to empty, shows up at once. The same hint string is used for
    // both the label and the placeholder.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.home_search_hint)) },
        placeholder = { Text(stringResource(R.string.home_search_hint)) },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
        trailingIcon = { ClearQueryButton(query) },
        singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
    // horizontalScroll keeps the chips on a single line, which scrolls sideways instead of
    // wrapping when the labels are wider than the screen.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip is selected only when the filter equals its own value. Tapping a chip always
        // sets that value, so tapping the chip that is already selected leaves it selected and
        // never clears the filter.
        FilterChip(
            selected = archiveFilter.value == ActivityArchiveFilter.ACTIVE,
            onClick = { archiveFilter.value = ActivityArchiveFilter.ACTIVE },
            label = { Text(stringResource(R.string.filter_active)) },
        )
        FilterChip(
            selected = archiveFilter.value == ActivityArchiveFilter.ARCHIVED,
            onClick = { archiveFilter.value = ActivityArchiveFilter.ARCHIVED },
            label = { Text(stringResource(R.string.filter_archived)) },
        )
    }
}
