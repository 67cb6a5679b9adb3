/*
 * Small rounded labels for an activity's type and scope. Both public chips pick a label and a tone
 * from the theme's app colours and draw through the private ToneChip.
 */
package com.zalmenix.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalmenix.app.R
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.ScopeType
import com.zalmenix.app.ui.theme.AppTone
import com.zalmenix.app.ui.theme.appColors

/** The activity type as a small coloured label. */
@Composable
fun TypeChip(type: ActivityType) {
    val colors = MaterialTheme.appColors
    // The when has no else branch, so adding an ActivityType value stops this from compiling until
    // it gets a label and a tone here.
    val (label, tone) = when (type) {
        ActivityType.ATTENDANCE -> R.string.type_attendance to colors.attendance
        ActivityType.PAYMENT -> R.string.type_payment to colors.payment
        ActivityType.SPLIT -> R.string.type_split to colors.split
        ActivityType.CHECKLIST -> R.string.type_checklist to colors.checklist
    }
    ToneChip(stringResource(label), tone)
}

/** Whom an activity covers: the whole class or its sub-groups. */
@Composable
fun ScopeChip(label: String, scopeType: ScopeType) {
    val colors = MaterialTheme.appColors
    // Every scope type other than CLASS gets the group tone.
    ToneChip(label, if (scopeType == ScopeType.CLASS) colors.classScope else colors.groupScope)
}

@Composable
private fun ToneChip(label: String, tone: AppTone) {
    // The text takes the tone's onContainer colour, so it contrasts with the container fill.
    Surface(color = tone.container, contentColor = tone.onContainer, shape = RoundedCornerShape(8.dp)) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}
