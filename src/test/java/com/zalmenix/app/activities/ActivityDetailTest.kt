/*
 * Robolectric UI tests for the activity detail screen. Each test seeds members and one activity
 * straight through the app container's repositories, then opens it from Home and drives the screen
 * by text, while checking stored rows through detail(). Typed amounts are stored as hundredths:
 * "10" becomes 1000. The last two tests skip the UI and call ActivityDetailViewModel directly to
 * check its validation rules and arithmetic.
 */
package com.zalmenix.app.activities

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.core.content.FileProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.MainActivity
import com.zalmenix.app.R
import com.zalmenix.app.data.Money
import com.zalmenix.app.data.entity.ActivityEntity
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.MemberStatus
import com.zalmenix.app.data.entity.ScopeType
import com.zalmenix.app.ui.activities.ActivityDetailViewModel
import com.zalmenix.app.ui.activities.SplitRowUi
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A tall screen shows the header and every row without scrolling; at the default 320dp width, since wider
 * Robolectric windows kept the amount dialog re-laying out its text fields for ever. */
@Config(qualifiers = "w320dp-h2000dp")
@RunWith(AndroidJUnit4::class)
class ActivityDetailTest {
    /**
     * The rule launches MainActivity anew for each test, with a fresh app container and data.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** FileProvider keeps its roots per authority in a static map, but every Robolectric test has its own data dir. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    /**
     * A getter, so it always reads the container of the activity that is currently running.
     */
    private val c get() = (rule.activity.application as ClassRecordApp).container
    /**
     * Set by open and read by detail and vm; zero until open runs.
     */
    private var id = 0L

    private fun str(res: Int, vararg args: Any) = rule.activity.getString(res, *args)
    /**
     * Formats a stored amount the way the screen shows it, so expected text matches the display.
     */
    private fun fen(v: Long) = Money.formatDisplay(rule.activity, v)
    /**
     * Waits up to 10 seconds for any node with the text; with sub true, a node that merely
     * contains it counts.
     */
    private fun waitText(t: String, sub: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    }
    private fun waitGone(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }
    /**
     * Takes the first match because the same text can appear on more than one node.
     */
    private fun click(res: Int, vararg args: Any) = rule.onAllNodesWithText(str(res, *args)).onFirst().performClick()
    /**
     * Opens the overflow menu by its content description, then taps the item with the given text.
     */
    private fun menu(res: Int) {
        rule.onNodeWithContentDescription(str(R.string.cd_more)).performClick()
        click(res)
    }
    /**
     * Writes a 4×4 PNG and closes the stream; this is enough to stand in as an image file.
     */
    private fun png(out: OutputStream) = out.use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

    /** The button [node] lies whole inside its window's width with its label on one line; then it is tapped. */
    private fun tapWhole(node: SemanticsNodeInteraction) {
        // The node's left edge must be at or past zero and its right edge within the root's width.
        val n = node.fetchSemanticsNode()
        val x = n.layoutInfo.coordinates.positionInRoot().x
        assertTrue(x >= 0 && x + n.size.width <= n.layoutInfo.coordinates.findRootCoordinates().size.width)
        // The semantics action fills the list with the text layout, and single() fails unless
        // there is exactly one layout.
        val layout = mutableListOf<TextLayoutResult>().also { n.config[SemanticsActions.GetTextLayoutResult].action!!(it) }
        assertEquals(1, layout.single().lineCount)
        node.performClick()
    }
    private fun field(res: Int): SemanticsNodeInteraction = rule.onNodeWithText(str(res))
    /**
     * Reads the stored activity through the repository; !! fails the test if the activity is
     * missing.
     */
    private fun detail() = runBlocking { c.activityRepository.getDetail(id)!! }
    /**
     * A second view model built outside the screen, used so tests can call saveAmounts and
     * applySplit and inspect their exceptions.
     */
    private fun vm() = ActivityDetailViewModel(
        c.activityRepository, c.ledgerRepository, c.attachmentStore, c.userPrefs, rule.activity.application, c.appStrings, id,
    )

    /** Seeds members and one activity, then opens it from Home as a user would. */
    private fun open(type: ActivityType, vararg names: String, per: Long? = null, total: Long? = null) {
        runBlocking {
            // add returns the new member's id, and get turns it into the entity that create needs.
            val members = names.map { c.memberRepository.get(c.memberRepository.add(it))!! }
            id = c.activityRepository.create(
                ActivityEntity(title = "Trip", type = type, scopeType = ScopeType.CLASS, perPersonAmount = per, totalAmount = total),
                members,
            )
        }
        // Marking onboarding done lets Home show the seeded activity instead of the onboarding
        // screen.
        c.userPrefs.setOnboardingDone()
        waitText("Trip")
        rule.onNodeWithText("Trip").performClick()
        // The header counts start at 0, the number of members, and 0, which shows that the detail
        // screen has loaded.
        waitText(str(R.string.detail_progress_counts, 0, names.size, 0))
    }

    @Test
    fun headerProgressFilterAndTapToggle() {
        // In an attendance activity a tap on a row checks that member in, moving progress from 0
        // of 2 to 1 of 2.
        open(ActivityType.ATTENDANCE, "Ann", "Bob")
        waitText(str(R.string.progress_prefix, 0, 2))
        rule.onNodeWithText(str(R.string.hint_tap_attendance)).assertExists()
        rule.onNodeWithText("Ann").performClick()
        waitText(str(R.string.progress_prefix, 1, 2))
        // The not-checked-in filter must hide Ann, now checked in, and keep Bob.
        click(R.string.filter_attendance_not_checked_in)
        waitGone("Ann")
        rule.onNodeWithText("Bob").assertExists()
    }

    @Test
    fun amountDialogRefusesBadAmountThenSavesPaid() {
        open(ActivityType.PAYMENT, "Ann", per = 1000)
        rule.onNodeWithText("Ann").performClick()
        // Text that is not a number must be refused with the format error while the dialog stays
        // open, shown by its title.
        field(R.string.amount_paid).performTextInput("abc")
        click(R.string.mark_paid)
        waitText(str(R.string.err_amount_paid_format))
        rule.onNodeWithText(str(R.string.edit_member_title, "Ann")).assertExists()
        field(R.string.amount_paid).performTextClearance()
        // "10" is stored as 1000, and the dialog closes once the save succeeds.
        field(R.string.amount_paid).performTextInput("10")
        click(R.string.mark_paid)
        waitText(str(R.string.progress_paid, 1, 1))
        rule.onNodeWithText(str(R.string.edit_member_title, "Ann")).assertDoesNotExist()
        assertEquals(1000L, detail().rows[0].member.amountPaid)
    }

    @Test
    fun splitRowsGoInAndOutOfPayment() {
        open(ActivityType.SPLIT, "Ann", "Bob", total = 1000)
        // Marking one of two members as out of the split moves the counts to (0, 1, 1).
        rule.onAllNodesWithText(str(R.string.not_in_split)).onFirst().performClick()
        waitText(str(R.string.detail_progress_counts, 0, 1, 1))
        // Tapping the in-payment choice changes the counts again, to (1, 1, 0).
        click(R.string.amount_in_payment)
        waitText(str(R.string.detail_progress_counts, 1, 1, 0))
    }

    @Test
    fun rollCallMarksAndMoves() {
        open(ActivityType.ATTENDANCE, "Ann", "Bob", "Cat")
        // Continuous roll call steps through the three members in order, starting at 1 of 3.
        click(R.string.roll_call_continuous)
        waitText(str(R.string.roll_progress, 1, 3))
        click(R.string.roll_present, "Ann")
        click(R.string.roll_skip)
        waitText(str(R.string.roll_progress, 2, 3))
        click(R.string.roll_absent, "Bob")
        waitText(str(R.string.roll_progress, 3, 3))
        click(R.string.roll_excused, "Cat")
        click(R.string.roll_exit)
        waitText(str(R.string.detail_progress_counts, 1, 1, 1))
        // Present is stored as PAID, absent leaves the row PENDING and excused is stored as
        // EXCUSED.
        assertEquals(listOf(MemberStatus.PAID, MemberStatus.PENDING, MemberStatus.EXCUSED), detail().rows.map { it.member.status })
    }

    @Test
    fun proofPhotoFromGalleryThenDeleted() {
        open(ActivityType.PAYMENT, "Ann", per = 500)
        // The picked file lives in the cache, apart from the attachment store.
        val png = File(rule.activity.cacheDir, "p.png").apply { png(outputStream()) }
        rule.onNodeWithText("Ann").performClick()
        click(R.string.pick_gallery)
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        // The gallery result is sent back to the request the screen actually started, carrying a
        // file Uri.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitText(str(R.string.proof_saved))
        val path = detail().rows[0].member.attachmentPath!!
        // The saved proof is a file on disk that the row points to; deleting must clear both the
        // path and the file.
        assertTrue(File(path).exists())
        click(R.string.delete_image)
        waitText(str(R.string.proof_deleted))
        assertNull(detail().rows[0].member.attachmentPath)
        assertFalse(File(path).exists())
    }

    @Test
    fun cameraProofIsOneFileAndDeletingLeavesNone() {
        open(ActivityType.PAYMENT, "Ann", per = 500)
        rule.onNodeWithText("Ann").performClick()
        click(R.string.pick_camera)
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult.intent
        // The test writes the image to the output Uri the screen put in the camera intent, as a
        // camera app would.
        png(rule.activity.contentResolver.openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!)
        shadow.receiveResult(request, Activity.RESULT_OK, Intent())
        waitText(str(R.string.proof_saved))
        // After saving, the attachment folder must hold exactly the file the row points to and
        // nothing else.
        assertEquals(listOf(File(detail().rows[0].member.attachmentPath!!)), c.attachmentStore.dir.listFiles()!!.toList())
        click(R.string.delete_image)
        waitText(str(R.string.proof_deleted))
        // Deleting must leave the attachment folder empty.
        assertEquals(0, c.attachmentStore.dir.listFiles()!!.size)
    }

    /** Native graphics measure text as a phone does. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun narrowScreenShowsNotInSplitAndDeletePhotoWhole() {
        open(ActivityType.SPLIT, "Ann", "Bob", total = 1000)
        // The proof is attached directly through updateRow, so the delete button appears without
        // going through a picker.
        val proof = File(c.attachmentStore.dir, "proof.png").apply { png(outputStream()) }
        runBlocking { c.activityRepository.updateRow(detail().rows[0].member.copy(attachmentPath = proof.path)) }
        // filter(hasClickAction) picks the tappable button rather than any plain label with the
        // same text.
        tapWhole(rule.onAllNodesWithText(str(R.string.not_in_split)).filter(hasClickAction()).onFirst())
        waitText(str(R.string.detail_progress_counts, 0, 1, 1))
        rule.onNodeWithText("Ann").performClick()
        tapWhole(rule.onNodeWithText(str(R.string.delete_image)))
        waitText(str(R.string.proof_deleted))
        assertNull(detail().rows[0].member.attachmentPath)
    }

    @Test
    fun splitEditorRefusesBadTotalThenRecomputes() {
        open(ActivityType.SPLIT, "Ann", "Bob", total = 1000)
        menu(R.string.menu_adjust_split)
        field(R.string.split_edit_total).performTextClearance()
        // "x" must be refused with the split-total error while the editor stays open.
        field(R.string.split_edit_total).performTextInput("x")
        click(R.string.action_save)
        waitText(str(R.string.err_invalid_split_total))
        rule.onNodeWithText(str(R.string.split_edit_title)).assertExists()
        field(R.string.split_edit_total).performTextClearance()
        // A total of "30" is stored as 3000 and split evenly between the two members: 1500 each.
        field(R.string.split_edit_total).performTextInput("30")
        click(R.string.action_save)
        waitGone(str(R.string.split_edit_title))
        assertEquals(listOf(1500L, 1500L), detail().rows.map { it.member.amountDue })
        // substring is needed because the due amount appears inside longer row text.
        waitText(str(R.string.amount_due_short, fen(1500)), sub = true)
    }

    @Test
    fun copyAndShareTexts() {
        open(ActivityType.ATTENDANCE, "Ann")
        click(R.string.menu_copy_reminder)
        waitText(str(R.string.msg_copied_reminder))
        // The copied reminder text must name the member.
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("Ann"))
        click(R.string.share_reminder)
        // Sharing goes through a chooser whose wrapped intent carries the same reminder text.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Ann"))
    }

    @Test
    fun progressCsvIsShared() {
        open(ActivityType.PAYMENT, "Ann", per = 500)
        menu(R.string.menu_export_csv)
        val shadow = shadowOf(rule.activity)
        // The export starts its activity asynchronously, so the test waits until one has been
        // started before reading it.
        rule.waitUntil(10_000) { shadow.peekNextStartedActivity() != null }
        val send = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
    }

    @Test
    fun ledgerRecordsPaidTotalOnce() {
        open(ActivityType.PAYMENT, "Ann", "Bob", per = 1000)
        // Recording before anyone has paid must be refused with an error.
        click(R.string.record_to_ledger)
        waitText(str(R.string.err_no_paid_yet))
        rule.onNodeWithText("Ann").performClick()
        click(R.string.mark_paid) // the paid field left blank records the due amount
        waitText(str(R.string.progress_paid, 1, 2))
        click(R.string.record_to_ledger)
        waitText(str(R.string.msg_recorded_ledger))
        // After recording, the button shows the recorded label and is disabled, so the total
        // cannot be recorded twice.
        rule.onNodeWithText(str(R.string.recorded_to_ledger)).assertIsNotEnabled()
        val entries = runBlocking { c.ledgerRepository.getAll() }
        // Only Ann's paid 1000 is recorded, as one entry linked back to this activity.
        assertEquals(listOf(1000L), entries.map { it.amountFen })
        assertEquals(id, entries[0].sourceActivityId)
    }

    @Test
    fun reuseOpensNewActivityWithRowsPending() {
        open(ActivityType.PAYMENT, "Ann", per = 1000)
        // The first row is marked fully paid first, so the test can show that the new period does
        // not copy that state.
        runBlocking { c.activityRepository.updateRow(detail().rows[0].member.copy(amountPaid = 1000, status = MemberStatus.PAID)) }
        menu(R.string.menu_new_period)
        field(R.string.reuse_new_title).performTextClearance()
        field(R.string.reuse_new_title).performTextInput("Round 2")
        // filterToOne(hasClickAction) picks the confirm button, whose text matches the dialog's
        // title.
        rule.onAllNodesWithText(str(R.string.reuse_title)).filterToOne(hasClickAction()).performClick()
        waitText("Round 2")
        waitText(str(R.string.progress_paid, 0, 1))
        val reused = runBlocking { c.activityRepository.snapshotList() }.first { it.activity.title == "Round 2" }
        // The reused activity starts with no rows done, although the source row was paid.
        assertEquals(0, reused.doneCount)
    }

    @Test
    fun archiveAndUnarchiveFromMenu() {
        open(ActivityType.CHECKLIST, "Ann")
        menu(R.string.menu_archive)
        rule.waitUntil(10_000) { detail().activity.archived }
        waitText(str(R.string.archived_badge))
        menu(R.string.menu_unarchive)
        rule.waitUntil(10_000) { !detail().activity.archived }
    }

    @Test
    fun saveAmountsRules(): Unit = runBlocking {
        open(ActivityType.PAYMENT, "Ann", per = 1000)
        val vm = vm()
        val row = detail().rows[0]
        // Three decimal places must be refused, with the due-amount format error as the message.
        val bad = runCatching { vm.saveAmounts(row, "1.234", "", "", true) }.exceptionOrNull()
        assertEquals(c.appStrings.get(R.string.err_amount_due_format), bad?.message)
        // "12" is stored as 1200 and "3.5" as 350, and the note is trimmed to "hi".
        vm.saveAmounts(row, "12", "3.5", " hi ", true)
        assertEquals(listOf(1200L, 350L), detail().rows[0].member.let { listOf(it.amountDue, it.amountPaid) })
        assertEquals("hi", detail().rows[0].member.note)
        // With blank amounts both are stored as null; passing null keeps the PAID status set by
        // the call before.
        vm.saveAmounts(row, "", "", "", null)
        assertEquals(MemberStatus.PAID, detail().rows[0].member.status)
        assertNull(detail().rows[0].member.amountDue)
        assertNull(detail().rows[0].member.amountPaid)
        // false sets the row back to PENDING.
        vm.saveAmounts(row, "", "", "", false)
        assertEquals(MemberStatus.PENDING, detail().rows[0].member.status)
    }

    @Test
    fun applySplitRefusesBadPlans(): Unit = runBlocking {
        open(ActivityType.SPLIT, "Ann", "Bob", total = 1000)
        val vm = vm()
        // Builds one split row per stored member, ready to be edited with copy.
        val rows = detail().rows.map { SplitRowUi(it.member.memberId, it.name, null) }
        // A negative total must be refused with the split-total error.
        val badTotal = runCatching { vm.applySplit("-1", rows) }.exceptionOrNull()
        assertEquals(c.appStrings.get(R.string.err_invalid_split_total), badTotal?.message)
        // A plan with no member included must be refused with the need-one error.
        val nobody = runCatching { vm.applySplit("10", rows.map { it.copy(included = false) }) }.exceptionOrNull()
        assertEquals(c.appStrings.get(R.string.err_split_need_one), nobody?.message)
        // Ann's custom "7" takes 700 of the 1000 total, and Bob, with no custom amount, gets the
        // remaining 300.
        vm.applySplit("10", listOf(rows[0].copy(customYuan = "7"), rows[1]))
        assertEquals(listOf(700L, 300L), detail().rows.map { it.member.amountDue })
    }
}
