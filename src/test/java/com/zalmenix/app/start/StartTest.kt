/*
 * Checks start-up routing: onboarding shows until its flag is set and Home shows after that. It
 * also checks that back returns to Home from settings and the new-activity wizard, and that a
 * stored language takes effect on the running activity. Waits search the unmerged semantics tree,
 * so text inside merged nodes such as buttons is still found.
 */
package com.zalmenix.app.start

import android.content.res.Configuration
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.MainActivity
import com.zalmenix.app.R
import com.zalmenix.app.i18n.AppLanguage
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val prefs get() = (rule.activity.application as ClassRecordApp).container.userPrefs

    private fun waitForText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun onboardingFirstThenHomeOnceFinished() {
        val onboardingTitle = rule.activity.getString(R.string.onboarding_title)
        waitForText(onboardingTitle)
        prefs.setOnboardingDone()
        // Recreating starts the activity again with the flag already stored, and Home must then
        // appear instead of onboarding.
        rule.activityRule.scenario.recreate()
        waitForText(rule.activity.getString(R.string.home_ledger))
        rule.onNodeWithText(onboardingTitle).assertDoesNotExist()
    }

    @Test
    fun homeOpensScreensAndBackReturns() {
        prefs.setOnboardingDone()
        // The new-activity action text is used as the marker that Home is showing.
        val home = rule.activity.getString(R.string.action_new)
        waitForText(home)
        rule.onNodeWithContentDescription(rule.activity.getString(R.string.settings_title)).performClick()
        waitForText(rule.activity.getString(R.string.settings_title))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText(home)
        // Searches the unmerged tree to reach the inner text node of the action.
        rule.onNodeWithText(home, useUnmergedTree = true).performClick()
        waitForText(rule.activity.getString(R.string.wizard_title))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText(home)
        rule.onNodeWithText(rule.activity.getString(R.string.wizard_title)).assertDoesNotExist()
    }

    @Test
    fun storedLanguageAppliesAtOnce() {
        val zhConfig = Configuration(rule.activity.resources.configuration)
        zhConfig.setLocale(Locale.forLanguageTag("zh"))
        // The Chinese title is resolved through a configuration context, so the test does not
        // depend on the translation.
        val zhTitle = rule.activity.createConfigurationContext(zhConfig).getString(R.string.onboarding_title)
        val enTitle = rule.activity.getString(R.string.onboarding_title)
        prefs.setLanguage(AppLanguage.ZH)
        waitForText(zhTitle)
        // Once the language is stored, the English title must be gone from the running screen.
        rule.onNodeWithText(enTitle).assertDoesNotExist()
    }
}
