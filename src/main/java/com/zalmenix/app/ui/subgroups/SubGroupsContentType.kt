/*
 * Maps an index to its sub-group's content type, and an out-of-range index throws.
 */
package com.zalmenix.app.ui.subgroups

import com.zalmenix.app.data.repo.SubGroupWithMembers

class SubGroupsContentType(
  private val contentType: (SubGroupWithMembers) -> Any?,
  private val items: List<SubGroupWithMembers>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
