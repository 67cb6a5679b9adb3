/*
 * Adapts a per-member content-type function to the index-based form a lazy list expects, looking
 * up each member by position.
 */
package com.zalmenix.app.ui.members

import com.zalmenix.app.data.entity.Member

internal class MembersItemContentType(private val contentType: (Member) -> Any?, private val items: List<Member>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
