package com.zalmenix.app.ui.subgroups

/**
 * The default content type for [androidx.compose.foundation.lazy.LazyListScope.items].
 * It returns null for every item.
 */
object SubGroupsNullContentType : (Any?) -> Any? {
  /**
   * Every item gets null, which lazy lists treat as one shared type.
   */
  override fun invoke(item: Any?): Any? = null
}
