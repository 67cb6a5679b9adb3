/*
 * Maps a list index to the key of the sub-group at that position.
 */
package com.zalmenix.app.ui.subgroups

import com.zalmenix.app.data.repo.SubGroupWithMembers

class SubGroupsItemKey(
  private val key: (SubGroupWithMembers) -> Any,
  private val items: List<SubGroupWithMembers>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
