package com.zalmenix.app.ui.subgroups

/**
 * Maps a list index to the content type of the member at that index.
 */
public class SubGroupEditContentType(
  private val contentType: (com.zalmenix.app.data.entity.Member) -> Any?,
  private val items: List<com.zalmenix.app.data.entity.Member>,
) : Function1<Int, Any?> {
  /**
   * Reads items[i] first, so an out-of-range index throws.
   */
  public override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
