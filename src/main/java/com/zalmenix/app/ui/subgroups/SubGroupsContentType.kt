package com.zalmenix.app.ui.subgroups

public class SubGroupsContentType(
  private val contentType: (com.zalmenix.app.data.repo.SubGroupWithMembers) -> Any?,
  private val items: List<com.zalmenix.app.data.repo.SubGroupWithMembers>,
) : Function1<Int, Any?> {
  /**
   * Returns the content type of the group at i. An out-of-range i throws.
   */
  public override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
