/*
 * Shows a back-arrow icon button whose click calls the supplied callback.
 */
package com.zalmenix.app.ui.subgroups

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SubGroupsBackButton(
  private val onBack: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    IconButton(
        onClick = onBack,
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
    )
  }
}
