/*
 * Exercises the settings screen: CSV export, backup save, restore and share, language and theme.
 * Robolectric shadows take the place of the system document picker and the content resolver.
 * Before each test, FileProvider's cached roots are cleared, onboarding is marked done, member
 * Alice with number 01 is added and settings is opened from Home. A picker is answered by pick,
 * which takes the intent the last click started and returns a content URI whose stream the test
 * registered beforehand.
 */
package com.zalmenix.app.settings

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.MainActivity
import com.zalmenix.app.R
import com.zalmenix.app.data.entity.ActivityEntity
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.ScopeType
import com.zalmenix.app.data.prefs.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val container get() = (rule.activity.application as ClassRecordApp).container
    private fun str(id: Int) = rule.activity.getString(id)
    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Scrolls first, because the entry may sit below the visible part of the list.
     */
    private fun click(id: Int) = rule.onNodeWithText(str(id)).performScrollTo().performClick()
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    private fun names() = runBlocking { container.memberRepository.getAll().map { it.name } }

    /** Answers the document picker the last click opened with [uri]. */
    private fun pick(uri: Uri) {
        // Waits for idle so that the activity the click started has been recorded before it is
        // read.
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** FileProvider keeps its roots per authority in a static map, but every Robolectric test has its own data dir. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Before
    fun openSettings() {
        container.userPrefs.setOnboardingDone()
        // This is the one member that the restore and refusal checks expect to remain.
        runBlocking { container.memberRepository.add("Alice", "01") }
        rule.onNodeWithContentDescription(str(R.string.settings_title)).performClick()
        waitText(str(R.string.settings_backup_title))
    }

    @Test
    fun csvExportWritesTheChosenFile() {
        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://test/members.csv")
        // Registered before the click, so the export's writes to this URI land in out.
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, out)
        click(R.string.settings_export_csv)
        pick(uri)
        waitText(str(R.string.msg_csv_exported))
        val csv = out.toString(Charsets.UTF_8.name())
        // Passing csv as the message shows the whole file if the check fails. The check looks for
        // the name column header and Alice's row.
        assertTrue(csv, csv.contains(str(R.string.csv_col_name)) && csv.contains("Alice"))
    }

    /**
     * Resolves a string in another locale through a configuration context, so the tests never
     * hard-code translations.
     */
    private fun text(locale: Locale, id: Int) = rule.activity.createConfigurationContext(
        Configuration(rule.activity.resources.configuration).apply { setLocale(locale) },
    ).getString(id)

    @Test
    fun languageAppliesAtOnceAndThemeIsStored() {
        // Switching the language must change the visible text without a restart.
        click(R.string.lang_zh)
        waitText(text(Locale.CHINESE, R.string.settings_backup_title))
        click(R.string.lang_en)
        waitText(text(Locale.ENGLISH, R.string.settings_backup_title))
        click(R.string.theme_dark)
        rule.waitUntil(5_000) { container.userPrefs.themeMode.value == ThemeMode.DARK }
    }

    /** A tall screen shows Home's activity list below its shortcut cards. */
    @Config(qualifiers = "h1000dp")
    @Test
    fun homeScopeChipFollowsTheLanguage() {
        // An activity scoped to the whole class, so that Home shows the whole-class chip.
        runBlocking {
            container.activityRepository.create(ActivityEntity(title = "Trip", type = ActivityType.ATTENDANCE, scopeType = ScopeType.CLASS), emptyList())
        }
        back()
        waitText(str(R.string.scope_whole_class))
        rule.onNodeWithContentDescription(str(R.string.settings_title)).performClick()
        click(R.string.lang_zh)
        waitText(text(Locale.CHINESE, R.string.settings_backup_title))
        back()
        // The chip on Home must now show its Chinese text.
        waitText(text(Locale.CHINESE, R.string.scope_whole_class))
    }

    @Test
    fun backupThenRestoreReplacesData() {
        val backup = ByteArrayOutputStream()
        val saveUri = Uri.parse("content://test/backup.zip")
        shadowOf(rule.activity.contentResolver).registerOutputStream(saveUri, backup)
        click(R.string.settings_backup_save)
        pick(saveUri)
        waitText(str(R.string.msg_backup_saved))
        // Waits for the saved message to go away before going on.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(str(R.string.msg_backup_saved)).fetchSemanticsNodes().isEmpty() }
        // Bob is added after the backup, so a successful restore must remove him again.
        runBlocking { container.memberRepository.add("Bob") }

        val openUri = Uri.parse("content://test/open.zip")
        // The saved backup bytes are served back as the file to open.
        shadowOf(rule.activity.contentResolver).registerInputStream(openUri, ByteArrayInputStream(backup.toByteArray()))
        click(R.string.settings_backup_restore)
        pick(openUri)
        rule.onNodeWithText(str(R.string.settings_restore_confirm)).performClick()
        // Only Alice is left, and Home's ledger card appears after the restore.
        rule.waitUntil(10_000) { names() == listOf("Alice") }
        waitText(str(R.string.home_ledger))
    }

    @Test
    fun notABackupIsRefused() {
        val uri = Uri.parse("content://test/notes.zip")
        // Plain text is not a backup, so the restore is refused and the data stays unchanged.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("hello".toByteArray()))
        click(R.string.settings_backup_restore)
        pick(uri)
        rule.onNodeWithText(str(R.string.settings_restore_confirm)).performClick()
        waitText(str(R.string.err_not_backup))
        assertEquals(listOf("Alice"), names())
    }

    @Test
    fun shareBackupOpensChooserAndPolicyShows() {
        click(R.string.settings_backup_share)
        // Sharing starts an ACTION_CHOOSER intent that wraps an ACTION_SEND intent.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra with a single argument is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)

        click(R.string.settings_privacy_policy)
        waitText(str(R.string.privacy_policy_title))
    }
}
