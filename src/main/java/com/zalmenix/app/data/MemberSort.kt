/*
 * Orders members and activity rows for display with two comparators: a name order from a Chinese
 * collator, and a student-number order that compares digit runs by value. The chosen key decides
 * first; for members the other key breaks ties, while for activity rows either the other key or
 * the stored position does. One collator instance is shared by every call.
 */
package com.zalmenix.app.data

import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.repo.ActivityMemberRow
import java.text.Collator
import java.util.Locale

/**
 * By student number: rows with a number first, in numeric-aware order, then by name. By name: Chinese
 * collator order.
 */
object MemberSort {
    private val collator: Collator = Collator.getInstance(Locale.CHINA)

    fun members(list: List<Member>, sortByStudentNo: Boolean): List<Member> {
        val byName = Comparator<Member> { a, b -> collator.compare(a.name, b.name) }
        val byNo = Comparator<Member> { a, b -> compareNo(a.studentNo, b.studentNo) }
        // Sorting by number puts members without a number after every numbered one, with names
        // ordering each group; sorting by name consults numbers only for equal names.
        return list.sortedWith(if (sortByStudentNo) byNo.then(byName) else byName.then(byNo))
    }

    /** activityArrival = true: ties keep the activity's row order (position); false: ties by name. */
    fun activityRows(
        rows: List<ActivityMemberRow>,
        sortByStudentNo: Boolean,
        activityArrival: Boolean,
    ): List<ActivityMemberRow> {
        val byName = Comparator<ActivityMemberRow> { a, b -> collator.compare(a.name, b.name) }
        val byNo = Comparator<ActivityMemberRow> { a, b -> compareNo(a.studentNo, b.studentNo) }
        // With activityArrival, the position settles every tie and the other key is not consulted.
        val tie = if (activityArrival) compareBy<ActivityMemberRow> { it.member.position } else byName
        return rows.sortedWith(if (sortByStudentNo) byNo.then(tie) else byName.then(tie))
    }

    /** Numbers first (numeric-aware), blanks last. */
    private fun compareNo(a: String?, b: String?): Int {
        val x = a?.trim().orEmpty()
        val y = b?.trim().orEmpty()
        // A blank or null number sorts after any non-blank one: x blank and y not gives 1 - 0 = 1,
        // and both blank gives 0.
        if (x.isEmpty() || y.isEmpty()) return (if (x.isEmpty()) 1 else 0) - (if (y.isEmpty()) 1 else 0)
        return naturalCompare(x, y)
    }

    /**
     * Splits text into alternating runs of digits and non-digits, e.g. A12b into A, 12 and b.
     */
    private val CHUNK = Regex("""\d+|\D+""")

    private fun naturalCompare(a: String, b: String): Int {
        val ca = CHUNK.findAll(a).map { it.value }.toList()
        val cb = CHUNK.findAll(b).map { it.value }.toList()
        for (i in 0 until minOf(ca.size, cb.size)) {
            val p = ca[i]
            val q = cb[i]
            // Two digit runs compare as numbers without parsing, so long runs cannot overflow.
            // Leading zeros are dropped, a shorter run is smaller and equal lengths compare as
            // text; e.g. 9 sorts before 10, and 007 equals 7.
            val c = if (p[0].isDigit() && q[0].isDigit()) {
                val pp = p.trimStart('0')
                val qq = q.trimStart('0')
                if (pp.length != qq.length) pp.length - qq.length else pp.compareTo(qq)
            } else {
                // Otherwise the runs compare as plain text, so a digit run against a letter run is
                // decided by their first chars.
                p.compareTo(q)
            }
            if (c != 0) return c
        }
        // When all shared runs are equal, the value with fewer runs comes first, e.g. 12 before
        // 12a.
        return ca.size - cb.size
    }
}
