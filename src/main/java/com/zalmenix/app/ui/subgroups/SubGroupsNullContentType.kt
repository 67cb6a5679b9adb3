package com.zalmenix.app.ui.subgroups

/**
 * The default content type for [androidx.compose.foundation.lazy.LazyListScope.items].
 * It returns null for every item.
 */
public object SubGroupsNullContentType : Function1<Any?, Any?> {
  /**
   * Every item gets null, which lazy lists treat as one shared type.
   */
  public override fun invoke(p1: Any?): Any? = null
}
