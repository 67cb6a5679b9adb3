/*
 * Wraps a member list and an edit callback as a callable that renders the row at a lazy-list
 * index.
 */
package com.zalmenix.app.ui.members

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalmenix.app.data.entity.Member

@Suppress("unused")
internal class MembersItemContent(
    private val items: List<Member>,
    private val onEdit: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        // Clicks pass the member's id to onEdit, not its position in the list.
        MemberRow(
            member = member,
            onClick = { onEdit(member.id) }
        )
    }
}
