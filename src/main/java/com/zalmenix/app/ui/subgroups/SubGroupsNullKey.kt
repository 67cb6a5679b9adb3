package com.zalmenix.app.ui.subgroups

/**
 * The default content type for [androidx.compose.foundation.lazy.LazyListScope.items].
 * It returns null for every item.
 */
public object SubGroupsNullKey : Function1<Any?, Any?> {
  /**
   * The argument is ignored, so even a null input gives null.
   */
  public override fun invoke(p1: Any?): Any? = null
}
