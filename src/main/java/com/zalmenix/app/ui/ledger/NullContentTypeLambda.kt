package com.zalmenix.app.ui.ledger

/**
 * Content-type function that returns null for every item, so all items share one type.
 */
object NullContentTypeLambda : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
