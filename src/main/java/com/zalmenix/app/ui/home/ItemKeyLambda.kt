package com.zalmenix.app.ui.home

// Maps a lazy list index to the key of the item at that index.
internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws. The key receives each element, including nulls.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
