package com.zalmenix.app.ui.subgroups

/**
 * The default key for [androidx.compose.foundation.lazy.LazyListScope.items].
 * It returns null for every item.
 */
object SubGroupsNullKey : (Any?) -> Any? {
  /**
   * The argument is ignored, so even a null input gives null.
   */
  override fun invoke(item: Any?): Any? = null
}
