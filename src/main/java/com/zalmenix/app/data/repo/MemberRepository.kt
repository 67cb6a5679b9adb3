/*
 * Manages members and a two-step bulk import. previewImport parses pasted text against one read of
 * the roster and writes nothing. applyImport then writes that plan in one transaction. Rows
 * changed between the two calls are not checked again. Elsewhere, a blank student number is never
 * treated as taken.
 */
package com.zalmenix.app.data.repo

import androidx.room.withTransaction
import com.zalmenix.app.data.db.AppDatabase
import com.zalmenix.app.data.entity.Member
import kotlinx.coroutines.flow.Flow

/** One pasted line per member: "name" or "name<sep>studentNo" (sep: tab, comma, full-width comma, spaces). */
data class ImportLine(val raw: String, val name: String, val studentNo: String?)

/** toRestore: archived namesakes; skippedConflict: number taken or line repeated. */
data class ImportPlan(
    val toAdd: List<ImportLine>,
    val toRestore: List<Member>,
    val skippedBlank: Int,
    val skippedConflict: List<ImportLine>,
)

data class ImportResult(val added: Int, val restored: Int)

class MemberRepository(private val db: AppDatabase) {
    private val dao = db.memberDao()

    /** Active and archived. */
    fun observeAll(): Flow<List<Member>> = dao.observeAll()

    suspend fun getAll(): List<Member> = dao.getAll()

    suspend fun get(id: Long): Member? = dao.get(id)

    /** A blank number is never taken. */
    suspend fun isStudentNoTaken(studentNo: String, exceptId: Long? = null): Boolean =
        studentNo.isNotBlank() && dao.countStudentNo(studentNo.trim(), exceptId ?: -1L) > 0

    /**
     * The name is trimmed, and a blank student number or note becomes null. Uniqueness is not
     * checked here.
     */
    suspend fun add(name: String, studentNo: String? = null, note: String? = null): Long =
        dao.insert(Member(name = name.trim(), studentNo = studentNo.clean(), note = note.clean()))

    /**
     * Stored exactly as given, with no trimming or student-number check.
     */
    suspend fun update(member: Member) = dao.update(member)

    suspend fun setArchived(id: Long, archived: Boolean) = dao.setArchived(id, archived)

    suspend fun previewImport(raw: String): ImportPlan {
        // Includes archived members, so archived namesakes can be restored instead of added again.
        val existing = dao.getAll()
        val toAdd = mutableListOf<ImportLine>()
        val toRestore = mutableListOf<Member>()
        val conflicts = mutableListOf<ImportLine>()
        // Numbers from earlier lines of the same paste. They are recorded whatever happened to the
        // line.
        val seenNos = mutableSetOf<String>()
        var blank = 0
        // lines() splits on \n, \r\n or \r.
        for (rawLine in raw.lines()) {
            val line = parseLine(rawLine)
            if (line == null) {
                blank++
                continue
            }
            val no = line.studentNo
            // A second line with an already-seen number is a conflict, even when the first line
            // was itself skipped.
            if (no != null && no in seenNos) {
                conflicts += line
                continue
            }
            // Without a number on the line, any member with the same name matches. With a number,
            // both the name and the number must match.
            val namesakes = existing.filter { it.name == line.name && (no == null || it.studentNo == no) }
            val archived = namesakes.firstOrNull { it.archived }
            when {
                // The first archived namesake is restored at most once, even if an active namesake
                // also exists.
                archived != null -> if (toRestore.none { it.id == archived.id }) toRestore += archived
                // An active namesake means the line is already on the roster. It is neither added
                // nor counted as a conflict.
                namesakes.isNotEmpty() -> Unit // already on the roster
                // The number belongs to a member with a different name.
                no != null && existing.any { it.studentNo == no } -> conflicts += line
                // Repeated numbered lines are already caught by seenNos, so this catches repeated
                // lines without a number, such as "张伟" pasted twice.
                toAdd.any { it.name == line.name && it.studentNo == no } -> conflicts += line
                else -> toAdd += line
            }
            if (no != null) seenNos += no
        }
        return ImportPlan(toAdd, toRestore, blank, conflicts)
    }

    suspend fun applyImport(plan: ImportPlan): ImportResult = db.withTransaction {
        // add trims and cleans again but does not check uniqueness again.
        plan.toAdd.forEach { add(it.name, it.studentNo) }
        plan.toRestore.forEach { dao.setArchived(it.id, false) }
        ImportResult(plan.toAdd.size, plan.toRestore.size)
    }

    /** null for a blank line (or one without a name). */
    private fun parseLine(raw: String): ImportLine? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        // Splits only at the first tab, comma or full-width comma. "A,1,2" gives name "A" and
        // number "1,2".
        val parts = text.split(SEPARATOR, limit = 2)
        val (name, no) = when {
            parts.size == 2 -> parts[0].trim() to parts[1].trim()
            else -> {
                // With no separator, the last whitespace-delimited token becomes the number if it
                // contains a digit. "Li Ming 2024" gives "Li Ming" and "2024", and "Li Ming" stays
                // whole as the name. The text is trimmed, so cut is either -1 or lies inside the
                // text.
                val cut = text.indexOfLast { it.isWhitespace() }
                val last = if (cut > 0) text.substring(cut + 1) else ""
                if (last.any { it.isDigit() }) text.substring(0, cut).trim() to last else text to ""
            }
        }
        // A line such as ",123" has an empty name and is counted as blank by the caller.
        if (name.isEmpty()) return null
        // raw keeps the untrimmed original line. An empty number becomes null.
        return ImportLine(raw, name, no.ifBlank { null })
    }

    private fun String?.clean(): String? = this?.trim()?.ifBlank { null }

    private companion object {
        /**
         * Spaces are not in this pattern. They are handled by the last-token fallback in
         * parseLine.
         */
        val SEPARATOR = Regex("[\t,，]")
    }
}
