/*
 * Checks the home screen through MainActivity: the empty hint, title search, the active and
 * archived filter chips, and navigation to the wizard and to an activity. Activities are created
 * straight through the repository rather than the wizard, and the screen is expected to pick them
 * up on its own, so every check waits for text to appear or vanish. Before each test the
 * onboarding flag is set and home is awaited, so every test starts from the activity list.
 */
package com.zalmenix.app.home

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.MainActivity
import com.zalmenix.app.R
import com.zalmenix.app.data.entity.ActivityEntity
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.ScopeType
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int) = rule.activity.getString(id)
    private val container get() = (rule.activity.application as ClassRecordApp).container

    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Polls until no node shows the text, for up to ten seconds.
     */
    private fun waitGone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Creates a whole-class activity with no members and returns its id, skipping the wizard.
     */
    private fun create(title: String, type: ActivityType): Long = runBlocking {
        container.activityRepository.create(ActivityEntity(title = title, type = type, scopeType = ScopeType.CLASS), emptyList())
    }

    @Before
    fun home() {
        container.userPrefs.setOnboardingDone()
        waitText(str(R.string.home_activities))
    }

    @Test
    fun emptyHomeShowsCreateHint() {
        waitText(str(R.string.empty_no_activities))
        // With no class name set, home shows the unnamed-class label.
        rule.onNodeWithText(str(R.string.unnamed_class)).assertExists()
    }

    @Test
    fun searchFiltersByTitle() {
        create("Sports day", ActivityType.ATTENDANCE)
        create("Field trip", ActivityType.CHECKLIST)
        waitText("Field trip")
        // Lower-case "sports" still matches "Sports day", so the filter ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("sports")
        waitGone("Field trip")
        rule.onNodeWithText("Sports day").assertExists()
        // The text is typed after the existing query, so nothing matches and the no-match message
        // shows.
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        waitText(str(R.string.empty_no_match))
        // Clearing the query brings back the full list.
        rule.onNodeWithContentDescription(str(R.string.cd_clear)).performClick()
        waitText("Field trip")
    }

    @Test
    fun archivedChipShowsArchivedOnes() {
        create("Sports day", ActivityType.ATTENDANCE)
        val old = create("Old trip", ActivityType.CHECKLIST)
        waitText("Old trip")
        rule.onNodeWithText(str(R.string.filter_archived)).performClick()
        // The archived chip shows its empty message while nothing is archived yet.
        waitText(str(R.string.empty_no_archived))
        // Archiving from the repository while the archived chip is on must make the activity
        // appear without any further tap.
        runBlocking { container.activityRepository.setArchived(old, true) }
        waitText("Old trip")
        rule.onNodeWithText("Sports day").assertDoesNotExist()
        rule.onNodeWithText(str(R.string.filter_active)).performClick()
        waitText("Sports day")
        rule.onNodeWithText("Old trip").assertDoesNotExist()
    }

    @Test
    fun newOpensTheWizard() {
        rule.onNodeWithText(str(R.string.action_new)).performClick()
        // Leaving home is shown by its section header disappearing.
        waitGone(str(R.string.home_activities))
    }

    @Test
    fun tapOpensTheActivity() {
        create("Sports day", ActivityType.ATTENDANCE)
        waitText("Sports day")
        rule.onNodeWithText("Sports day").performClick()
        waitGone(str(R.string.home_activities))
        // The detail screen shows the same title, so the text is awaited again after home is gone.
        waitText("Sports day")
    }
}
