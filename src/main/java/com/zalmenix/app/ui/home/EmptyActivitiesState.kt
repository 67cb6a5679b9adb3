/*
 * Shows the empty-list message, choosing its title and body from whether any activities exist at
 * all, the current query and the archive filter.
 */
package com.zalmenix.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zalmenix.app.ui.components.EmptyState

@Composable
internal fun LazyItemScope.EmptyActivitiesState(
    state: HomeUiState,
    query: String,
    archiveFilter: ActivityArchiveFilter,
) {
    val noActivities = state.activities.isEmpty()
    EmptyState(
        title = emptyTitle(noActivities, query, archiveFilter),
        body = emptySubtitle(noActivities, query, archiveFilter),
    )
}
