/*
 * Runs the repositories against an in-memory Room database, with AppStrings fixed to Chinese so
 * labels and generated texts can be compared by string. paymentWithFour seeds four numbered
 * members and a whole-class payment of 5000 fen each. Tests then change rows and read back detail
 * counts, list items, reminder texts, CSV, reuse copies, ledger balances, backup round trips and
 * import plans. The database is closed after each test.
 */
package com.zalmenix.app.data

import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalmenix.app.data.backup.BackupRepository
import com.zalmenix.app.data.db.AppDatabase
import com.zalmenix.app.data.entity.ActivityEntity
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.LedgerType
import com.zalmenix.app.data.entity.MemberStatus
import com.zalmenix.app.data.entity.ScopeType
import com.zalmenix.app.data.prefs.UserPrefs
import com.zalmenix.app.data.repo.ActivityRepository
import com.zalmenix.app.data.repo.ClassRepository
import com.zalmenix.app.data.repo.LedgerRepository
import com.zalmenix.app.data.repo.MemberRepository
import com.zalmenix.app.i18n.AppLanguage
import com.zalmenix.app.i18n.AppStrings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(AndroidJUnit4::class)
class DataRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * allowMainThreadQueries lets blocking DAO calls made from the test thread pass Room's
     * main-thread check.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    /**
     * The language is set to ZH before AppStrings receives the prefs, so strings.get yields the
     * Chinese texts asserted below.
     */
    private val strings = AppStrings(context, UserPrefs(context).apply { setLanguage(AppLanguage.ZH) })
    private val members = MemberRepository(db)
    private val activities = ActivityRepository(db, strings)

    @After
    fun close() = db.close()

    /**
     * Returns the new activity id; CLASS scope with an empty list yields all four members as rows.
     */
    private suspend fun paymentWithFour(): Long {
        listOf("张三" to "1", "李四" to "2", "王五" to "3", "赵六" to "4").forEach { members.add(it.first, it.second) }
        val activity = ActivityEntity(title = "班费", type = ActivityType.PAYMENT, scopeType = ScopeType.CLASS, perPersonAmount = 5000)
        return activities.create(activity, activities.scopeMembers(ScopeType.CLASS, emptyList()))
    }

    @Test
    fun countsFollowStatusAndInclusion() = runBlocking {
        val id = paymentWithFour()
        val rows = activities.getDetail(id)!!.rows
        // Row 0 paid, row 1 excused, row 2 excluded, row 3 left untouched.
        activities.updateRow(rows[0].member.copy(status = MemberStatus.PAID, amountPaid = 5000))
        activities.setStatus(id, rows[1].member.memberId, MemberStatus.EXCUSED)
        activities.updateRow(rows[2].member.copy(included = false))
        val d = activities.getDetail(id)!!
        // Traced: done 1 (row 0), total 2 (rows 0 and 3), unfinished 1 (row 3), excluded 2 (the
        // excused and the excluded row).
        assertEquals(listOf(1, 2, 1, 2), listOf(d.doneCount, d.totalCount, d.unfinishedCount, d.excluded))
        // Split totals count rows 0, 1 and 3 at 5000 each: 15000 total, 5000 paid, 10000 unpaid.
        assertEquals(listOf(15000L, 5000L, 10000L), listOf(d.splitTotal, d.splitPaid, d.splitUnpaid))
        assertEquals("张三", d.rows[0].name)
        val item = activities.observeList().first().single()
        assertEquals(listOf(1, 2, 1), listOf(item.doneCount, item.totalCount, item.unfinishedCount))
        assertEquals(strings.get(com.zalmenix.app.R.string.scope_whole_class), item.scopeLabel)

        // Both texts must name 赵六, the only unfinished member, plus the title, and none of the
        // other three.
        val reminder = ActivityTemplates.buildReminder(strings, d).text
        val unfinished = ActivityTemplates.buildUnfinished(strings, d).text
        for (text in listOf(reminder, unfinished)) {
            assertTrue(text, "赵六" in text && "班费" in text)
            assertFalse(text, "张三" in text || "李四" in text || "王五" in text)
        }
        // With one unfinished member the CSV has two lines.
        val csv = ActivityTemplates.progressCsv(strings, d, onlyUnfinished = true).trim().lines()
        assertEquals(2, csv.size)

        // The reused copy clears amounts paid and keeps 5000 due on every row, leaving three
        // unfinished.
        val copyId = activities.reuse(id, "班费2")
        val copy = activities.getDetail(copyId)!!
        assertEquals(3, copy.unfinishedCount)
        assertTrue(copy.rows.all { it.member.amountPaid == null && it.member.amountDue == 5000L })
    }

    @Test
    fun ledgerBalanceIsIncomeMinusExpense() = runBlocking {
        val ledger = LedgerRepository(db)
        // Worked balance: 10000 income minus 2550 expense is 7450; the income is tied to activity
        // 7.
        ledger.add(LedgerType.INCOME, 10000, "班费", sourceActivityId = 7)
        val expense = ledger.add(LedgerType.EXPENSE, 2550, "粉笔")
        assertEquals(7450L, ledger.observeBalance().first())
        assertTrue(ledger.observeHasActivity(7).first())
        ledger.delete(expense)
        // Deleting the expense puts the balance back to the income alone.
        assertEquals(10000L, ledger.observeBalance().first())
    }

    @Test
    fun backupRestoresDataAndPhotoAndRefusesOtherFiles() = runBlocking {
        val store = AttachmentStore(context)
        val backup = BackupRepository(context, db, store, strings)
        ClassRepository(db).setName("一班")
        val id = paymentWithFour()
        val source = File(context.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A three-byte file is stored as an attachment and then set on row 0, which is also marked
        // paid.
        val path = store.save(id, 1, Uri.fromFile(source))
        val row = activities.getDetail(id)!!.rows[0].member
        activities.updateRow(row.copy(attachmentPath = path, status = MemberStatus.PAID))
        // The backup is written to memory as a zip.
        val zip = ByteArrayOutputStream().also { backup.backupTo(it) }.toByteArray()

        // Changes made after the backup: a new member, a rename and a deleted photo; restore must
        // undo all three.
        members.add("新人")
        ClassRepository(db).setName("二班")
        store.delete(path)
        backup.restoreFrom(ByteArrayInputStream(zip))

        assertEquals("一班", ClassRepository(db).getName())
        // Four members, not five, shows restore replaces the roster instead of merging.
        assertEquals(4, members.getAll().size)
        val restored = activities.getDetail(id)!!.rows[0].member
        assertEquals(MemberStatus.PAID, restored.status)
        // The photo bytes come back from the zip to a readable file.
        assertEquals(listOf<Byte>(1, 2, 3), File(restored.attachmentPath!!).readBytes().toList())

        // Two inputs must be refused: plain bytes, and a real zip holding only a data.json of
        // "{}".
        for (bad in listOf("not a zip".toByteArray(), ByteArrayOutputStream().also { out ->
            java.util.zip.ZipOutputStream(out).use { z ->
                z.putNextEntry(java.util.zip.ZipEntry("data.json")); z.write("{}".toByteArray())
            }
        }.toByteArray())) {
            try {
                backup.restoreFrom(ByteArrayInputStream(bad))
                fail("restored a non-backup")
            } catch (e: IllegalStateException) {
                assertEquals(strings.get(com.zalmenix.app.R.string.err_not_backup), e.message)
            }
        }
        // The refused restores left the earlier restored data in place.
        assertEquals("一班", ClassRepository(db).getName())
    }

    @Test
    fun importClassifiesLines() = runBlocking {
        members.add("张三", "1")
        val archived = members.add("李四", "2")
        members.setArchived(archived, true)
        // Traced: 王五 and 周八 are new; 李四 matches the archived member and is restored; two blank
        // lines are skipped; 赵六 and 孙七 each reuse a student number already taken; the existing 张三
        // lands in none of the checked lists.
        val plan = members.previewImport("王五\t3\n\n李四\n赵六，1\n孙七 3\n周八, 8\n  \n张三")
        assertEquals(listOf("王五" to "3", "周八" to "8"), plan.toAdd.map { it.name to it.studentNo })
        assertEquals(listOf(archived), plan.toRestore.map { it.id })
        assertEquals(2, plan.skippedBlank)
        assertEquals(listOf("赵六", "孙七"), plan.skippedConflict.map { it.name })
        val result = members.applyImport(plan)
        assertEquals(2, result.added)
        assertEquals(1, result.restored)
        // Four active members: 张三, restored 李四, 王五 and 周八.
        assertEquals(4, members.getAll().count { !it.archived })
    }
}
