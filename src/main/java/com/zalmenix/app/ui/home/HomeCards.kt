/*
 * Provides card composables and empty-list texts for the home list. ActivityCard turns one
 * ActivityListItem into a title, type and scope chips, a progress line and bar, and an optional
 * deadline. ShortcutCard is a tinted card with an icon and two lines of text. emptyTitle and
 * emptySubtitle choose the wording for an empty list from the same three inputs in the same order.
 */
package com.zalmenix.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalmenix.app.R
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.repo.ActivityListItem
import com.zalmenix.app.i18n.DateFormats
import com.zalmenix.app.ui.components.ScopeChip
import com.zalmenix.app.ui.components.TypeChip
import com.zalmenix.app.ui.theme.AppTone

@Composable
internal fun ActivityCard(item: ActivityListItem, onClick: () -> Unit) {
    val activity = item.activity
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(activity.title, style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TypeChip(activity.type)
                ScopeChip(item.scopeLabel, activity.scopeType)
            }
            // Payment and split activities use the paid wording, and attendance and checklist use
            // the general progress text. Both get the done and total counts.
            val progress = when (activity.type) {
                ActivityType.PAYMENT, ActivityType.SPLIT -> R.string.progress_paid
                else -> R.string.progress_prefix
            }
            Text(stringResource(progress, item.doneCount, item.totalCount), style = MaterialTheme.typography.bodyMedium)
            // With a total of zero the bar shows 0 instead of dividing by zero; otherwise it shows
            // done over total, so 3 of 12 gives 0.25.
            LinearProgressIndicator(
                progress = { if (item.totalCount == 0) 0f else item.doneCount.toFloat() / item.totalCount },
                modifier = Modifier.fillMaxWidth(),
            )
            // This line appears only when the activity has a deadline.
            activity.deadline?.let {
                Text(
                    stringResource(R.string.deadline_prefix, DateFormats.formatDate(LocalContext.current, it)),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
internal fun ShortcutCard(
    title: String,
    body: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    colors: AppTone,
    modifier: Modifier = Modifier,
) {
    // The AppTone sets both the card fill and the content colour, so the icon and text follow the
    // tone.
    Card(
        onClick = onClick,
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = colors.container, contentColor = colors.onContainer),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            icon()
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(body, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
internal fun emptyTitle(noActivities: Boolean, query: String, archiveFilter: ActivityArchiveFilter): String =
    stringResource(
        when {
            // The first true case wins: having no activities at all beats a search query, which
            // beats the archive tab. For example, a query with no match on the archived tab gives
            // empty_no_match, not empty_no_archived.
            noActivities -> R.string.empty_no_activities
            query.isNotBlank() -> R.string.empty_no_match
            archiveFilter == ActivityArchiveFilter.ARCHIVED -> R.string.empty_no_archived
            else -> R.string.empty_no_activities
        },
    )

@Composable
internal fun emptySubtitle(noActivities: Boolean, query: String, archiveFilter: ActivityArchiveFilter): String =
    stringResource(
        when {
            // Uses the same precedence as emptyTitle, so the title and subtitle always describe
            // the same case.
            noActivities -> R.string.empty_create_hint
            query.isNotBlank() -> R.string.empty_try_other
            archiveFilter == ActivityArchiveFilter.ARCHIVED -> R.string.empty_archive_hint
            else -> R.string.empty_create_hint
        },
    )
