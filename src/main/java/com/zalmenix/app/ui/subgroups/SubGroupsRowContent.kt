/*
 * Builds one row of a lazy sub-group list by looking up the group at the index and handing
 * GroupRow its edit action.
 */
package com.zalmenix.app.ui.subgroups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalmenix.app.data.repo.SubGroupWithMembers

class SubGroupsRowContent(
  private val items: List<SubGroupWithMembers>,
  private val onEdit: (Long) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    val item = items[i]
    GroupRow(
        item = item,
        onEdit = remember(onEdit, item) {
          { onEdit(item.group.id) }
        }
    )
  }
}
