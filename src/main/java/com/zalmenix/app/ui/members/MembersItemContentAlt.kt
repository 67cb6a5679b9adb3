/*
 * File-private copy of the item renderer: given a member list and an edit callback, it draws the
 * row at a lazy-list index.
 */
package com.zalmenix.app.ui.members

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalmenix.app.data.entity.Member

@Suppress("unused")
private class MembersItemContentAlt(
    private val items: List<Member>,
    private val onEdit: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        // Clicking reports the member's id to onEdit rather than the position.
        MemberRow(
            member = member,
            onClick = { onEdit(member.id) }
        )
    }
}
