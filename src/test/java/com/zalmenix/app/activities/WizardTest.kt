/*
 * Drives the new-activity wizard through MainActivity with the Compose test rule, seeding members
 * and the onboarding flag through the app container before any click. openDetails brings each test
 * to the details step. Tests then either create an activity and check both the screen and the
 * repository, or press create with bad input and check the error text and that nothing was stored.
 * Every wait polls the semantics tree for up to ten seconds, so a missing text fails the test by
 * timeout rather than by assertion.
 */
package com.zalmenix.app.activities

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.MainActivity
import com.zalmenix.app.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class WizardTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use resolves the container from the activity the rule is currently
     * holding.
     */
    private val container get() = (rule.activity.application as ClassRecordApp).container
    private fun str(id: Int) = rule.activity.getString(id)
    /**
     * Polls until at least one node carries exactly this text; unmerged also finds text sitting
     * inside merged parent nodes.
     */
    private fun waitText(text: String, unmerged: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, useUnmergedTree = unmerged).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * onFirst picks the first match when a text shows up more than once; scrolling is skipped only
     * for the home "new" button.
     */
    private fun click(text: String, scroll: Boolean = true) { // unmerged: "new" hides its label when merged
        waitText(text, unmerged = true)
        val node = rule.onAllNodesWithText(text, useUnmergedTree = true).onFirst()
        if (scroll) node.performScrollTo()
        node.performClick()
    }

    /** Home with [members] on the roster, then the wizard at the details step of [typeDesc]. */
    private fun openDetails(typeDesc: Int, vararg members: String, group: Boolean = false) {
        // Members go in before onboarding is marked done, so the roster already exists when the
        // wizard opens.
        runBlocking { members.forEach { container.memberRepository.add(it) } }
        container.userPrefs.setOnboardingDone()
        click(str(R.string.action_new), scroll = false)
        // The type card is found by its description text, not by its title.
        click(str(typeDesc))
        // group switches the scope to subgroups; without it the default scope stays, which the
        // first test shows covers the whole class.
        if (group) click(str(R.string.wizard_subgroups))
        click(str(R.string.action_next))
        // The title field label appearing is the sign that the details step is showing.
        waitText(str(R.string.wizard_title_label))
    }

    @Test
    fun attendanceForWholeClassOpensDetailWithEveryMember() {
        openDetails(R.string.wizard_type_attendance_desc, "Alice", "Bob")
        val title = str(R.string.template_attendance_morning)
        // Tapping the template sets the title, as the repository check below confirms.
        click(title)
        click(str(R.string.action_create))
        waitText("Alice")
        waitText("Bob")
        // The create button being gone shows the wizard closed and the detail screen took over.
        rule.onNodeWithText(str(R.string.action_create)).assertDoesNotExist()
        assertTrue(rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty())
        val list = runBlocking { container.activityRepository.snapshotList() }
        // Exactly one activity exists, titled from the template, with totalCount 2 for Alice and
        // Bob.
        assertTrue(list.single().activity.title == title && list.single().totalCount == 2)
    }

    @Test
    fun blankTitleIsRefused() {
        openDetails(R.string.wizard_type_checklist_desc, "Alice")
        click(str(R.string.action_create))
        waitText(str(R.string.err_title_required))
        assertTrue(runBlocking { container.activityRepository.snapshotList() }.isEmpty())
    }

    @Test
    fun splitWithBadTotalIsRefused() {
        openDetails(R.string.wizard_type_split_desc, "Alice")
        rule.onNodeWithText(str(R.string.wizard_title_label)).performTextInput("Dinner")
        // "12.345" has three decimal places, a form the split total refuses.
        rule.onNodeWithText(str(R.string.wizard_split_total)).performTextInput("12.345")
        click(str(R.string.action_create))
        waitText(str(R.string.err_invalid_split_total))
        assertTrue(runBlocking { container.activityRepository.snapshotList() }.isEmpty())
    }

    @Test
    fun groupScopeWithoutGroupAndEmptyRosterAreRefused() {
        openDetails(R.string.wizard_type_checklist_desc, "Alice", group = true)
        rule.onNodeWithText(str(R.string.wizard_title_label)).performTextInput("Duty")
        click(str(R.string.action_create))
        // Subgroup scope with no subgroup picked is refused first.
        waitText(str(R.string.wizard_group_empty_scope))
        // With every member archived the roster is empty, and the same press now reports the
        // add-members message instead.
        runBlocking { container.memberRepository.getAll().forEach { container.memberRepository.setArchived(it.id, true) } }
        click(str(R.string.action_create))
        waitText(str(R.string.wizard_add_members_first))
    }
}
