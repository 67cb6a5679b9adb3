package com.zalmenix.app.ui.subgroups

public class SubGroupsItemKey(
  private val key: (com.zalmenix.app.data.repo.SubGroupWithMembers) -> Any,
  private val items: List<com.zalmenix.app.data.repo.SubGroupWithMembers>,
) : Function1<Int, Any> {
  /**
   * Returns the key of the group at index. An out-of-range index throws.
   */
  public override fun invoke(index: Int): Any = key(items[index])
}
