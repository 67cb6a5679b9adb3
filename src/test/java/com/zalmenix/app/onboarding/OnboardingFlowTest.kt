/*
 * Walks the first-run flow from class name to roster, then an optional sub-group, the done page
 * and Home, on a fixed 411 by 914 dp screen. After each step it checks what that step wrote to the
 * repositories. Later steps build on earlier ones: the group step ticks members from the roster
 * entered before it. Waits allow ten seconds, and fields are picked by their position among the
 * nodes that accept text input.
 */
package com.zalmenix.app.onboarding

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.MainActivity
import com.zalmenix.app.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class OnboardingFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private val container get() = (rule.activity.application as ClassRecordApp).container

    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    @Test
    fun classRosterGroupDoneThenHome() {
        // Next stays disabled until a class name has been typed.
        rule.onNodeWithText(str(R.string.action_next)).assertIsNotEnabled()
        field(0).performTextInput("Class 3")
        rule.onNodeWithText(str(R.string.action_next)).performClick()
        waitText(str(R.string.onboarding_members_headline))
        // The class name is stored when the user leaves the first step.
        assertEquals("Class 3", runBlocking { container.classRepository.getName() })

        // Blank name: add disabled; empty roster: next refused and the step stays.
        rule.onNodeWithText(str(R.string.onboarding_add_to_list)).assertIsNotEnabled()
        rule.onNodeWithText(str(R.string.action_next)).performClick()
        // The error appears, and the headline check below shows the flow did not move on.
        waitText(str(R.string.err_at_least_one_member))
        rule.onNodeWithText(str(R.string.onboarding_members_headline)).assertExists()

        // Field 0 takes the member's name and field 1 takes the student number.
        field(0).performTextInput("Alice")
        field(1).performTextInput("01")
        rule.onNodeWithText(str(R.string.onboarding_add_to_list)).performClick()
        waitText(str(R.string.onboarding_added_count, 1))
        field(0).performTextInput("Bob")
        field(1).performTextInput("01")
        rule.onNodeWithText(str(R.string.onboarding_add_to_list)).performClick()
        // Bob reuses "01", so adding him is refused with a message that names Alice as the holder.
        waitText(str(R.string.roster_student_taken, "01", "Alice"))
        waitGone(str(R.string.roster_student_taken, "01", "Alice")) // the snackbar covers "next"
        // Only Alice was stored; the refused entry wrote nothing.
        assertEquals(listOf("Alice"), runBlocking { container.memberRepository.getAll() }.map { it.name })

        rule.onNodeWithText(str(R.string.action_next)).performClick()
        waitText(str(R.string.onboarding_group_headline))
        field(0).performTextInput("Dorm")
        // Ticks the first toggleable node. The member check below shows this was Alice.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText(str(R.string.action_create)).performClick()
        waitText(str(R.string.onboarding_done_headline))
        val groups = runBlocking { container.subGroupRepository.getAll() }
        assertEquals("Dorm", groups.single().group.name)
        assertEquals(listOf("Alice"), groups.single().members.map { it.name })

        rule.onNodeWithText(str(R.string.onboarding_go_home)).performClick()
        waitText(str(R.string.home_activities))
        rule.onNodeWithText("Class 3").assertExists()
        // The go-home button is what sets the onboarding flag.
        assertTrue(container.userPrefs.onboardingDone.value)
    }

    @Test
    fun backKeepsTheClassName() {
        field(0).performTextInput("Class 3")
        rule.onNodeWithText(str(R.string.action_next)).performClick()
        waitText(str(R.string.onboarding_members_headline))
        rule.onNodeWithText(str(R.string.action_back_step)).performClick()
        // Going back shows the class name still filled in.
        waitText("Class 3")
    }

    @Test
    fun skipLoadsSampleDataAndShowsHome() {
        // Skip loads sample activities. The first unarchived title must then show on Home, and
        // onboarding counts as done.
        rule.onNodeWithText(str(R.string.onboarding_skip)).performClick()
        waitText(str(R.string.home_activities))
        val titles = runBlocking { container.activityRepository.snapshotList() }
            .filter { !it.activity.archived }.map { it.activity.title }
        assertTrue(titles.isNotEmpty())
        waitText(titles.first())
        assertTrue(container.userPrefs.onboardingDone.value)
    }
}
