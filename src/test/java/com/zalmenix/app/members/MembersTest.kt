/*
 * Drives the members, import, sub-group and class-rename screens of MainActivity through Compose
 * UI tests. Each test seeds rows straight into the app container's repositories, acts on the
 * screen, then reads the repositories back to check what was saved. Screen updates and writes land
 * asynchronously, so every check first waits up to five seconds for its text. openFromHome has to
 * run before any UI step, because it seeds the data, marks onboarding done and then taps a Home
 * card. Text fields are picked by their position, so the steps depend on the order of the fields
 * on each screen.
 */
package com.zalmenix.app.members

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.MainActivity
import com.zalmenix.app.R
import com.zalmenix.app.di.AppContainer
import com.zalmenix.app.ui.members.MembersViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MembersTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read from the activity's application on each access, so it always reaches the container of
     * the app instance that the rule launched.
     */
    private val c: AppContainer get() = (rule.activity.application as ClassRecordApp).container

    private fun s(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)

    private fun waitText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitText(text)
        rule.onNodeWithText(text).performClick()
    }

    /**
     * Counts only the nodes that accept text input, in tree order. In the member editor the tests
     * use 0 as the name, 1 as the student number and 2 as the note.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    /**
     * fetchSemanticsNode fails when no node or more than one node has this text, so any name
     * compared by position must appear exactly once on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** Seeds data, finishes onboarding and opens the Home shortcut [card]. */
    private fun openFromHome(card: Int, seed: suspend AppContainer.() -> Unit = {}) {
        // Seeding blocks until it finishes, and onboarding is marked done only afterwards, so the
        // list opened from Home already holds the seeded rows.
        runBlocking { c.seed() }
        c.userPrefs.setOnboardingDone()
        click(s(card))
    }

    /**
     * The id returned by add is passed straight to setArchived, so the member is archived as soon
     * as it is created.
     */
    private suspend fun AppContainer.archived(name: String) =
        memberRepository.setArchived(memberRepository.add(name), true)

    @Test
    fun listIsSortedAsSetWithArchivedSection() {
        openFromHome(R.string.home_members) {
            memberRepository.add("Zed", "2"); memberRepository.add("Amy", "10"); memberRepository.add("Bob", "1")
            archived("Old")
        }
        waitText("Old")
        val header = s(R.string.members_section_archived)
        // The expected order is Bob (1), Zed (2), Amy (10), which is numeric order by student
        // number; plain text order would put "10" before "2". Archived members come after the
        // archived header.
        assertTrue(top("Bob") < top("Zed") && top("Zed") < top("Amy") && top("Amy") < top(header) && top(header) < top("Old"))
        // With number sorting off the list switches to name order, where Amy comes before Bob. The
        // change must re-sort the open list, which is why the test polls for it.
        c.userPrefs.setSortByStudentNo(false)
        rule.waitUntil(5_000) { top("Amy") < top("Bob") }
        assertTrue(top("Bob") < top("Zed"))
    }

    @Test
    fun addRefusesBlankNameAndTakenNumber() {
        openFromHome(R.string.home_members) { memberRepository.add("Amy", "7") }
        waitText("Amy")
        rule.onNodeWithContentDescription(s(R.string.member_edit_add)).performClick()
        // Saving with the name still empty must be refused with the name-required error.
        click(s(R.string.action_save))
        waitText(s(R.string.err_member_name_required))
        field(0).performTextInput("Bob")
        field(1).performTextInput("7")
        click(s(R.string.action_save))
        // Number 7 already belongs to Amy, so the save is refused with a message that names both
        // the number and its holder.
        waitText(s(R.string.roster_student_taken, "7", "Amy"))
        field(1).performTextClearance()
        field(1).performTextInput("8")
        click(s(R.string.action_save))
        // The editor counts as closed, and the save as done, once no text field is left on screen.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        val bob = runBlocking { c.memberRepository.getAll() }.single { it.name == "Bob" }
        assertEquals("8", bob.studentNo)
    }

    @Test
    fun editKeepsOwnNumberAndArchives() {
        openFromHome(R.string.home_members) { memberRepository.add("Amy", "7") }
        click("Amy")
        waitText(s(R.string.member_edit_edit))
        // Only the note is typed. The number stays 7, which must not be treated as a clash with
        // the member's own number.
        field(2).performTextInput("rep")
        click(s(R.string.member_archive_chip))
        waitText(s(R.string.member_archived_chip))
        click(s(R.string.action_save))
        waitText(s(R.string.members_section_archived))
        // single() also proves the edit changed the existing row and did not add a second one.
        val amy = runBlocking { c.memberRepository.getAll() }.single()
        assertTrue(amy.archived)
        assertEquals("7" to "rep", amy.studentNo to amy.note)
    }

    @Test
    fun importPreviewsAndReports() {
        openFromHome(R.string.home_members) { memberRepository.add("Amy", "7"); archived("Old") }
        waitText("Old")
        rule.onNodeWithContentDescription(s(R.string.cd_bulk_import)).performClick()
        waitText(s(R.string.import_title))
        // Ann is new, Old matches an archived member and is restored, Ben 7 clashes with Amy's
        // number 7 and is skipped, the blank line is skipped, and Cat is new. That gives 2 added
        // and 1 restored.
        field(0).performTextInput("Ann,1\nOld\nBen 7\n\nCat")
        waitText(s(R.string.import_will_add, 2))
        waitText(s(R.string.import_will_restore, 1))
        waitText("Old" + s(R.string.import_preview_restore_suffix))
        waitText("Ben 7" + s(R.string.import_preview_skip_conflict))
        waitText(s(R.string.import_preview_skip_blank))
        click(s(R.string.import_confirm_both))
        waitText(s(R.string.import_both, 2, 1))
        val names = runBlocking { c.memberRepository.getAll() }.filter { !it.archived }.map { it.name }.toSet()
        // Ben is missing and Old is active again.
        assertEquals(setOf("Amy", "Ann", "Old", "Cat"), names)
    }

    @Test
    fun importReportsRestoreOnlyAndNothing() {
        runBlocking { c.archived("Old") }
        // Runs without the UI: the view model is built from the container's parts, and
        // confirmImport returns the report text.
        val vm = MembersViewModel(c.memberRepository, c.userPrefs, c.appStrings)
        // The first import only restores Old. The second finds Old already active and reports
        // nothing done.
        assertEquals(s(R.string.import_restored_only, 1), runBlocking { vm.confirmImport("Old") })
        assertEquals(s(R.string.import_none), runBlocking { vm.confirmImport("Old") })
    }

    @Test
    fun subGroupTakesTickedMembersAndRefusesBlankName() {
        openFromHome(R.string.home_subgroups) { listOf("Amy", "Bob", "Cat").forEach { memberRepository.add(it) } }
        rule.onNodeWithContentDescription(s(R.string.cd_add_subgroup)).performClick()
        // Tapping names ticks those members for the new group.
        click("Amy")
        click("Cat")
        click(s(R.string.action_save))
        waitText(s(R.string.err_subgroup_name))
        field(0).performTextInput("Dorm")
        click(s(R.string.action_save))
        waitText("Dorm")
        // The group row shows a count of 2 people, taken from the plural resource.
        waitText(rule.activity.resources.getQuantityString(R.plurals.count_people, 2, 2))
        val group = runBlocking { c.subGroupRepository.getAll() }.single()
        assertEquals(setOf("Amy", "Cat"), group.members.map { it.name }.toSet())
    }

    @Test
    fun classRenameRefusesBlank() {
        runBlocking { c.classRepository.setName("Class A") }
        c.userPrefs.setOnboardingDone()
        click("Class A")
        // "Class A" also appears on Home, so the test waits for a text field to prove the rename
        // editor is open.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        waitText("Class A")
        field(0).performTextClearance()
        click(s(R.string.action_save))
        waitText(s(R.string.err_class_name_required))
        field(0).performTextInput("Class B")
        click(s(R.string.action_save))
        // The saved name is polled in the repository, because the write completes asynchronously.
        rule.waitUntil(5_000) { runBlocking { c.classRepository.getName() } == "Class B" }
        waitText(s(R.string.home_members))
    }
}
