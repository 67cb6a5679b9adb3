/*
 * Checks rules that need no database or screen: parsing yuan text into fen and formatting fen
 * back, dividing a total among shares by weight, fixed amount and inclusion, and ordering members
 * and activity rows by student number, name or arrival position.
 */
package com.zalmenix.app.data

import com.zalmenix.app.data.SplitPlan.Share
import com.zalmenix.app.data.entity.ActivityMemberEntity
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.repo.ActivityMemberRow
import org.junit.Assert.assertEquals
import org.junit.Test

class DataRulesTest {
    @Test
    fun moneyParsesAndFormats() {
        // Input is yuan, output fen; at most two decimals are taken and surrounding spaces are
        // trimmed.
        assertEquals(1200L, Money.parseYuanToFen("12"))
        assertEquals(1250L, Money.parseYuanToFen("12.5"))
        assertEquals(1250L, Money.parseYuanToFen(" 12.50 "))
        assertEquals(5L, Money.parseYuanToFen("0.05"))
        // Each refused input yields null: blank, negative, three decimals, a trailing dot, letters
        // or a comma.
        listOf("", "  ", "-3", "1.234", "abc", "1.", "1,5").forEach { assertEquals(it, null, Money.parseYuanToFen(it)) }
        assertEquals("12.50", Money.formatFen(1250))
        assertEquals("0.05", Money.formatFen(5))
        // Formatting keeps a minus sign even though parsing refuses negatives.
        assertEquals("-3.00", Money.formatFen(-300))
    }

    @Test
    fun splitPlanWeightsFixedAndRounding() {
        // 100.00 by weights 1:2 -> 33.33 / 66.67, sum exact
        assertEquals(listOf(3333L, 6667L), SplitPlan.amounts(10000, listOf(Share(weight = 1), Share(weight = 2))))
        // 10.00 among three: remainder fen goes to the first
        val three = SplitPlan.amounts(1000, List(3) { Share() })
        assertEquals(listOf(334L, 333L, 333L), three)
        // fixed share, excluded member, rest split
        assertEquals(
            listOf(4000L, null, 3000L, 3000L),
            SplitPlan.amounts(10000, listOf(Share(fixedFen = 4000), Share(included = false), Share(), Share())),
        )
        // fixed above total: the rest counts as 0
        assertEquals(listOf(12000L, 0L), SplitPlan.amounts(10000, listOf(Share(fixedFen = 12000), Share())))
        // nobody included
        assertEquals(listOf(null, null), SplitPlan.amounts(10000, List(2) { Share(included = false) }))
    }

    @Test
    fun memberSortOrders() {
        val list = listOf(
            Member(id = 1, name = "王五", studentNo = "10"),
            Member(id = 2, name = "张三"),
            Member(id = 3, name = "李四", studentNo = "9"),
            Member(id = 4, name = "陈六", studentNo = "011"),
        )
        // Student numbers compare as numbers: 9, 10, then "011" as 11; the member without a number
        // comes last.
        assertEquals(listOf(3L, 1L, 4L, 2L), MemberSort.members(list, sortByStudentNo = true).map { it.id })
        // by name (pinyin): chen, li, wang, zhang
        assertEquals(listOf(4L, 3L, 1L, 2L), MemberSort.members(list, sortByStudentNo = false).map { it.id })

        // position holds the order the member joined the activity.
        fun row(id: Long, name: String, no: String?, pos: Int) =
            ActivityMemberRow(ActivityMemberEntity(1, id, name, no, position = pos), name, no)
        val rows = listOf(row(1, "张三", null, 0), row(2, "李四", "2", 1), row(3, "王五", null, 2))
        // Numbered 李四 leads; with activityArrival the unnumbered rows keep position order,
        // otherwise they fall back to name order.
        assertEquals(listOf(2L, 1L, 3L), MemberSort.activityRows(rows, true, activityArrival = true).map { it.member.memberId })
        assertEquals(listOf(2L, 3L, 1L), MemberSort.activityRows(rows, true, activityArrival = false).map { it.member.memberId })
    }
}
