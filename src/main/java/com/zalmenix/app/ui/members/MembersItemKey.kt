/*
 * Turns a per-member key function into an index-based one by reading the member at that position.
 */
package com.zalmenix.app.ui.members

import com.zalmenix.app.data.entity.Member

internal class MembersItemKey(private val key: (Member) -> Any, private val items: List<Member>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
