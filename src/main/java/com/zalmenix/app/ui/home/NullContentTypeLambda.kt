package com.zalmenix.app.ui.home

// Default content type for lazy list items: none.
internal object NullContentTypeLambda : (Any?) -> Nothing? {
    /**
     * Returning null gives every item one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
