/*
 * Reduces the activity list to the count, caption and detail a home-screen widget shows. Archived
 * items are dropped first, and the first remaining item supplies the count and caption. The detail
 * line either totals the unfinished work of all active items or shows the single item's progress.
 */
package com.zalmenix.app.widget

import android.content.Context
import com.zalmenix.app.R
import com.zalmenix.app.data.repo.ActivityListItem

data class UnfinishedWidgetSnapshot(
    val count: Int,
    val caption: String,
    val detail: String,
) {
    companion object {
        fun from(
            context: Context,
            items: List<ActivityListItem>,
        ): UnfinishedWidgetSnapshot {
            val active = items.filter { !it.activity.archived }
            val primary = active.firstOrNull()
            val totalUnfinished = active.sumOf { it.unfinishedCount }
            return if (primary != null) {
                UnfinishedWidgetSnapshot(
                    count = primary.unfinishedCount,
                    caption = primary.activity.title,
                    detail =
                        if (active.size > 1) {
                            // Example: active items with 2, 0 and 5 unfinished show count 2 but a
                            // detail built from 7.
                            context.getString(R.string.widget_all_unfinished, totalUnfinished)
                        } else {
                            "${primary.scopeLabel} · ${primary.doneCount}/${primary.totalCount}"
                        },
                )
            } else {
                // With no active items the sum runs over an empty list, so the count here is 0.
                UnfinishedWidgetSnapshot(
                    count = totalUnfinished,
                    caption = context.getString(R.string.widget_no_active),
                    detail = context.getString(R.string.widget_tap_open),
                )
            }
        }
    }
}
