/*
 * Draws the outlined plus icon with a localized content description, so screen readers announce
 * the add action instead of an unlabeled glyph.
 */
package com.zalmenix.app.ui.members

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalmenix.app.R

@Composable
internal fun AddIconContent() {
    Icon(Icons.Outlined.Add, contentDescription = stringResource(R.string.member_edit_add))
}
