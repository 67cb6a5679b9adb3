/*
 * Content-type function that returns null for every member, whatever its fields.
 */
package com.zalmenix.app.ui.members

import com.zalmenix.app.data.entity.Member

@Suppress("unused")
internal object MembersNoContentType : (Member) -> Any? {
    override fun invoke(item: Member): Any? = null
}
