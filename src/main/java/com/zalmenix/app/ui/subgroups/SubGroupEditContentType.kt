/*
 * Turns a per-member content-type function into an index lookup over a fixed member list.
 */
package com.zalmenix.app.ui.subgroups

import com.zalmenix.app.data.entity.Member

class SubGroupEditContentType(
  private val contentType: (Member) -> Any?,
  private val items: List<Member>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
