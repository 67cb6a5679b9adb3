/*
 * Shows a member's secondary line: optional student number, note and archived label joined by " ·
 * ", or nothing when every part is absent; archived members get the muted colour.
 */
package com.zalmenix.app.ui.members

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalmenix.app.R
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.ui.theme.appColors

@Composable
internal fun MemberRowSubtitle(member: Member) {
    // Parts keep this order, so a numbered, archived member without a note shows two parts.
    val parts = buildList {
        member.studentNo?.let { add(stringResource(R.string.student_no_label, it)) }
        member.note?.let { add(it) }
        if (member.archived) add(stringResource(R.string.member_archived)) // 归档停用标识
    }
    if (parts.isNotEmpty()) {
        Text(
            parts.joinToString(" · "),
            color = if (member.archived) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.appColors.classScope.color,
        )
    }
}
