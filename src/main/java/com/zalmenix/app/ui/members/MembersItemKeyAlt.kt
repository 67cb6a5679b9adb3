/*
 * File-private twin of the key adapter, mapping an index to the key of the member stored there.
 */
package com.zalmenix.app.ui.members

import com.zalmenix.app.data.entity.Member

private class MembersItemKeyAlt(private val key: (Member) -> Any, private val items: List<Member>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
