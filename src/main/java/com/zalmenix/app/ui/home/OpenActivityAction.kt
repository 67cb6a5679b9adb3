/*
 * Binds one list item to a callback, so invoking it opens that item's activity by id.
 */
package com.zalmenix.app.ui.home

import com.zalmenix.app.data.repo.ActivityListItem

internal class OpenActivityAction(
    private val onOpenActivity: (Long) -> Unit,
    private val item: ActivityListItem,
) : () -> Unit {
    override fun invoke() {
        onOpenActivity(item.activity.id)
    }
}
