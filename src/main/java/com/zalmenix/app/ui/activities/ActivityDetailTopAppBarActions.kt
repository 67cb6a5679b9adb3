/*
 * Draws the overflow button of the detail screen's top bar and the dropdown it opens, with
 * menuOpen as the shared expanded flag: the button sets it true, and dismissing the menu sets it
 * false. The menu body receives that same menuOpen state. All other constructor values pass
 * unchanged to ActivityDetailTopAppBarMenuContent, which builds the menu items.
 */
package com.zalmenix.app.ui.activities

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import com.zalmenix.app.R
import com.zalmenix.app.data.repo.ActivityDetail
import com.zalmenix.app.i18n.AppStrings
import kotlinx.coroutines.CoroutineScope

internal class ActivityDetailTopAppBarActions(
  private val menuOpen: MutableState<Boolean>,
  private val current: ActivityDetail,
  private val clipboard: ClipboardManager,
  private val appStrings: AppStrings,
  private val context: Context,
  private val scope: CoroutineScope,
  private val shareReminderTitle: String,
  private val vm: ActivityDetailViewModel,
  private val shareProgressTitle: String,
  private val shareUnfinishedCsvTitle: String,
  private val snackbar: SnackbarHostState,
  private val reuseTitle: MutableState<String?>,
  private val splitEditor: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // The content description comes from a string resource, so screen readers announce the button
    // in the current locale.
    IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.cd_more)) }
    DropdownMenu(
      expanded = menuOpen.value,
      onDismissRequest = { menuOpen.value = false },
    ) {
      // A fresh menu content object is built and invoked in one expression each time the dropdown
      // body composes.
      ActivityDetailTopAppBarMenuContent(
        current = current,
        clipboard = clipboard,
        appStrings = appStrings,
        context = context,
        scope = scope,
        shareReminderTitle = shareReminderTitle,
        vm = vm,
        shareProgressTitle = shareProgressTitle,
        shareUnfinishedCsvTitle = shareUnfinishedCsvTitle,
        menuOpen = menuOpen,
        snackbar = snackbar,
        reuseTitle = reuseTitle,
        splitEditor = splitEditor,
      )()
    }
  }
}
