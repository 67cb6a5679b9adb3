package com.zalmenix.app.ui.home

// Maps a lazy list index to the content type of the item at that index.
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws. The contentType receives each element, including nulls.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
