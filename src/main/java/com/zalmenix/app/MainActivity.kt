/*
 * Hosts the whole UI in one activity, with an in-memory back stack of Screen values in place of a
 * navigation library. ShellViewModel owns the stack, so the stack outlives recreate(). Each
 * BackStackEntry is its own ViewModelStoreOwner: the composable for the top entry gets ViewModels
 * scoped to that entry, and popping the entry clears them. The activity applies the chosen
 * language in attachBaseContext and recreates itself when the preference changes; until onboarding
 * is done, the onboarding screen is shown in place of the stack. ScreenContent maps each Screen to
 * its composable and wires its callbacks to push, pop, replace or resetToHome.
 */
package com.zalmenix.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.zalmenix.app.i18n.AppLanguage
import com.zalmenix.app.i18n.resolveAppLocale
import com.zalmenix.app.ui.activities.ActivityDetailScreen
import com.zalmenix.app.ui.activities.ActivityWizardScreen
import com.zalmenix.app.ui.classprofile.ClassEditScreen
import com.zalmenix.app.ui.home.HomeScreen
import com.zalmenix.app.ui.ledger.LedgerScreen
import com.zalmenix.app.ui.members.MemberEditScreen
import com.zalmenix.app.ui.members.MembersScreen
import com.zalmenix.app.ui.onboarding.OnboardingScreen
import com.zalmenix.app.ui.settings.SettingsScreen
import com.zalmenix.app.ui.subgroups.SubGroupEditScreen
import com.zalmenix.app.ui.subgroups.SubGroupsScreen
import com.zalmenix.app.ui.theme.ClassRecordTheme

/**
 * These are the destinations of the back stack. A null id in MemberEdit or SubGroupEdit is handed
 * to the edit screen as it is; the Members screen's onAdd pushes MemberEdit(null).
 */
sealed class Screen {
    data object Home : Screen()
    data object Wizard : Screen()
    data class Detail(val id: Long) : Screen()
    data object Members : Screen()
    data class MemberEdit(val memberId: Long?) : Screen()
    data object SubGroups : Screen()
    data class SubGroupEdit(val groupId: Long?) : Screen()
    data object ClassEdit : Screen()
    data object Ledger : Screen()
    data object Settings : Screen()
}

/** One back-stack entry; the ViewModels of its screen are cleared when it is popped. */
class BackStackEntry(val screen: Screen) : ViewModelStoreOwner {
    /**
     * Each entry gets its own store, so two Detail entries, even for the same id, keep separate
     * ViewModels.
     */
    override val viewModelStore = ViewModelStore()
}

/** Holds the back stack, so it survives recreate() (a language change). */
class ShellViewModel : ViewModel() {
    /**
     * The stack starts with Home, which pop never removes, so it always holds at least one entry.
     * It is a snapshot state list, so each push or pop recomposes the shell.
     */
    val stack = mutableStateListOf(BackStackEntry(Screen.Home))

    fun push(screen: Screen) {
        stack.add(BackStackEntry(screen))
    }

    fun pop() {
        // The removed entry's store is cleared here so its ViewModels are cleared with it; on a
        // single-entry stack nothing happens.
        if (stack.size > 1) stack.removeAt(stack.lastIndex).viewModelStore.clear()
    }

    fun replace(screen: Screen) {
        // When only Home is on the stack, pop does nothing, so replace adds on top instead of
        // swapping.
        pop()
        push(screen)
    }

    fun resetToHome() {
        // Pops one entry at a time so each removed entry's store is cleared, leaving only the
        // bottom entry.
        while (stack.size > 1) pop()
    }

    override fun onCleared() {
        // This runs when the shell itself is cleared, which is not the case on recreate(). Every
        // remaining entry's ViewModels are cleared here, since no pop will reach them.
        stack.forEach { it.viewModelStore.clear() }
    }
}

class MainActivity : ComponentActivity() {
    private val shell: ShellViewModel by viewModels()
    private var appliedLanguage = AppLanguage.SYSTEM

    override fun attachBaseContext(newBase: Context) {
        // The language is read before super so the locale goes into the base context. It is
        // remembered so that onCreate's effect can tell a real change from the value already in
        // force. This relies on the Application's onCreate having built the container, which runs
        // before any activity is attached.
        appliedLanguage = (newBase.applicationContext as ClassRecordApp).container.userPrefs.language.value
        val config = Configuration(newBase.resources.configuration)
        // A copy of the current configuration gets the resolved locale, and the base context is
        // wrapped with it, so this activity's resources use that language.
        config.setLocale(resolveAppLocale(appliedLanguage))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = (application as ClassRecordApp).container.userPrefs
        setContent {
            val language by prefs.language.collectAsState()
            // Runs on first composition and again on each language change. recreate() goes back
            // through attachBaseContext with the new value, while the back stack survives in
            // ShellViewModel.
            LaunchedEffect(language) { if (language != appliedLanguage) recreate() }
            val themeMode by prefs.themeMode.collectAsState()
            val onboardingDone by prefs.onboardingDone.collectAsState()
            ClassRecordTheme(themeMode) {
                if (!onboardingDone) {
                    // Marking onboarding done flips onboardingDone, so the stack is shown. When
                    // goHome is false, the wizard is also pushed, so the user lands on it with
                    // Home beneath.
                    OnboardingScreen(onFinished = { goHome ->
                        prefs.setOnboardingDone()
                        if (!goHome) shell.push(Screen.Wizard)
                    })
                } else {
                    // Back is intercepted only when there is something to pop; with Home alone,
                    // back gets its default handling.
                    BackHandler(enabled = shell.stack.size > 1) { shell.pop() }
                    // Only the top entry is composed; lower screens are not in composition.
                    val entry = shell.stack.last()
                    // key(entry) drops the old composition state whenever the top entry changes,
                    // even between two entries with equal screens, because BackStackEntry is a
                    // plain class compared by identity.
                    key(entry) {
                        // Providing the entry as the owner makes viewModel() calls inside the
                        // screen resolve against that entry's store instead of the activity's
                        // store.
                        CompositionLocalProvider(LocalViewModelStoreOwner provides entry) {
                            ScreenContent(entry.screen)
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the latest intent so that later getIntent() calls see it; nothing here navigates
        // from it.
        setIntent(intent)
    }

    @Composable
    private fun ScreenContent(screen: Screen) {
        val back = { shell.pop() }
        when (screen) {
            Screen.Home -> HomeScreen(
                onOpenActivity = { shell.push(Screen.Detail(it)) },
                onNewActivity = { shell.push(Screen.Wizard) },
                onMembers = { shell.push(Screen.Members) },
                onSubGroups = { shell.push(Screen.SubGroups) },
                onClassEdit = { shell.push(Screen.ClassEdit) },
                onLedger = { shell.push(Screen.Ledger) },
                onSettings = { shell.push(Screen.Settings) },
            )
            // The wizard is replaced by the new activity's Detail screen, so back from Detail
            // returns to the screen that opened the wizard, not to the wizard.
            Screen.Wizard -> ActivityWizardScreen(onBack = back, onCreated = { shell.replace(Screen.Detail(it)) })
            is Screen.Detail -> ActivityDetailScreen(
                id = screen.id,
                onBack = back,
                onOpenedNew = { shell.push(Screen.Detail(it)) },
            )
            Screen.Members -> MembersScreen(
                onBack = back,
                onAdd = { shell.push(Screen.MemberEdit(null)) },
                onEdit = { shell.push(Screen.MemberEdit(it)) },
            )
            is Screen.MemberEdit -> MemberEditScreen(memberId = screen.memberId, onBack = back)
            Screen.SubGroups -> SubGroupsScreen(onBack = back, onEdit = { shell.push(Screen.SubGroupEdit(it)) })
            is Screen.SubGroupEdit -> SubGroupEditScreen(groupId = screen.groupId, onBack = back)
            Screen.ClassEdit -> ClassEditScreen(onBack = back)
            Screen.Ledger -> LedgerScreen(onBack = back)
            // After data changes in settings, every screen above Home is popped and its ViewModels
            // are cleared, so no screen keeps state from the old data.
            Screen.Settings -> SettingsScreen(onBack = back, onDataChanged = { shell.resetToHome() })
        }
    }
}
