/*
 * Builds the Material 3 top app bar of the activity detail screen from three slots: a title drawn
 * from the current activity detail, a navigation icon that calls onBack, and an actions slot
 * holding the overflow menu. The class keeps no state of its own, and each constructor value is
 * handed down unchanged. Because the MutableState objects are shared, the menu and the screen see
 * the same open flag, reuse title and split-editor flag.
 */
package com.zalmenix.app.ui.activities

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.zalmenix.app.data.repo.ActivityDetail
import com.zalmenix.app.i18n.AppStrings
import kotlinx.coroutines.CoroutineScope

internal class ActivityDetailTopAppBarContent(
  private val current: ActivityDetail,
  private val onBack: () -> Unit,
  private val menuOpen: MutableState<Boolean>,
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
  /**
   * The opt-in is required because TopAppBar is marked experimental in Material 3.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke() {
    TopAppBar(
      title = { ActivityDetailTopAppBarTitle(current = current) },
      navigationIcon = { ActivityDetailTopAppBarNavigation(onBack = onBack) },
      actions = {
        ActivityDetailTopAppBarActions(
          menuOpen = menuOpen,
          current = current,
          clipboard = clipboard,
          appStrings = appStrings,
          context = context,
          scope = scope,
          shareReminderTitle = shareReminderTitle,
          vm = vm,
          shareProgressTitle = shareProgressTitle,
          shareUnfinishedCsvTitle = shareUnfinishedCsvTitle,
          snackbar = snackbar,
          reuseTitle = reuseTitle,
          splitEditor = splitEditor,
        )()
      },
    )
  }
}
