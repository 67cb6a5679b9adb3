/*
 * File-private copy of the index-to-content-type adapter, reading the member stored at the given
 * position.
 */
package com.zalmenix.app.ui.members

import com.zalmenix.app.data.entity.Member

private class MembersItemContentTypeAlt(private val contentType: (Member) -> Any?, private val items: List<Member>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
