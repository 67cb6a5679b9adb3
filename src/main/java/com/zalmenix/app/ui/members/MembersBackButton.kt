/*
 * Renders a back control as an icon button with an arrow glyph that calls onBack when tapped.
 */
package com.zalmenix.app.ui.members

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun MembersBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Text("←") }
}
