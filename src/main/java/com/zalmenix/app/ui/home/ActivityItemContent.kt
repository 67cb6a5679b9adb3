package com.zalmenix.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalmenix.app.data.repo.ActivityListItem

// Item content of the home activity list: one card per activity, opening it on click.
internal class ActivityItemContent(
    private val items: List<ActivityListItem>,
    private val onOpenActivity: (ActivityListItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be below items.size, or this throws.
        val item = items[index]
        // Keyed on callback and item, so ActivityCard keeps the same lambda across recompositions
        // and gets a new one only when either changes.
        val onClick = remember(onOpenActivity, item) { { onOpenActivity(item) } }
        ActivityCard(item, onClick)
    }
}
