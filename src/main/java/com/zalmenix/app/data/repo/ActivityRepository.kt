/*
 * Builds activity list and detail models from three sources: the activity table, the per-member
 * rows and the sub-group names. The observe methods combine four flows, the language flow among
 * them, so scope labels rebuild when the language changes. The snapshot methods read the same data
 * once. Creating, re-splitting and reusing an activity each run in one transaction, so the
 * activity and its rows change together. Every done, pending and money figure comes from the
 * private Counts class.
 */
package com.zalmenix.app.data.repo

import androidx.room.withTransaction
import com.zalmenix.app.R
import com.zalmenix.app.data.SplitPlan
import com.zalmenix.app.data.db.AppDatabase
import com.zalmenix.app.data.entity.ActivityEntity
import com.zalmenix.app.data.entity.ActivityMemberEntity
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.entity.MemberStatus
import com.zalmenix.app.data.entity.ScopeType
import com.zalmenix.app.data.entity.SubGroup
import com.zalmenix.app.i18n.AppStrings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * name and studentNo come from the row's snapshots, not from the current member record.
 */
data class ActivityMemberRow(val member: ActivityMemberEntity, val name: String, val studentNo: String?)

data class ActivityListItem(
    val activity: ActivityEntity,
    val scopeLabel: String,
    val doneCount: Int,
    val totalCount: Int,
    val unfinishedCount: Int,
)

/**
 * participated and pending repeat done and unfinished. splitUnpaid is due minus paid, floored at
 * zero when overpaid.
 */
data class ActivityDetail(
    val activity: ActivityEntity,
    val rows: List<ActivityMemberRow>,
    val scopeLabel: String,
    val doneCount: Int,
    val totalCount: Int,
    val unfinishedCount: Int,
    val participated: Int,
    val pending: Int,
    val excluded: Int,
    val splitTotal: Long,
    val splitPaid: Long,
    val splitUnpaid: Long,
)

class ActivityRepository(private val db: AppDatabase, private val strings: AppStrings) {
    private val dao = db.activityDao()
    private val groupDao = db.subGroupDao()

    /** All activities, newest first. */
    fun observeList(): Flow<List<ActivityListItem>> =
        combine(dao.observeAll(), dao.observeAllRows(), groupDao.observeGroups(), strings.language) { a, rows, groups, _ ->
            listItems(a, rows, groups)
        }

    /**
     * Same computation as observeList, read once. The labels use whatever language strings
     * currently returns.
     */
    suspend fun snapshotList(): List<ActivityListItem> = listItems(dao.getAll(), dao.getAllRows(), groupDao.getGroups())

    /**
     * Emits null once the activity is missing. Any change to the activity's rows, or to any group,
     * re-emits.
     */
    fun observeDetail(id: Long): Flow<ActivityDetail?> =
        combine(dao.observe(id), dao.observeRows(id), groupDao.observeGroups(), strings.language) { a, rows, groups, _ ->
            a?.let { detail(it, rows, groups) }
        }

    /**
     * Returns null without reading rows when the activity does not exist.
     */
    suspend fun getDetail(id: Long): ActivityDetail? =
        dao.get(id)?.let { detail(it, dao.getRows(id), groupDao.getGroups()) }

    /** Active members of the whole class, or of the union of the groups. */
    suspend fun scopeMembers(scopeType: ScopeType, groupIds: List<Long>): List<Member> {
        // Archived members are never in scope. The order is by member id.
        val active = db.memberDao().getAll().filter { !it.archived }
        // groupIds is ignored for CLASS scope.
        if (scopeType == ScopeType.CLASS) return active
        // Takes the union of the groups' members, and the set counts a member in several groups
        // once. An empty groupIds gives an empty list.
        val ids = groupDao.getLinks().filter { it.groupId in groupIds }.map { it.memberId }.toSet()
        return active.filter { it.id in ids }
    }

    /**
     * Snapshots [members] into rows (position = index). PAYMENT: amountDue = perPersonAmount. SPLIT: [shares]
     * aligned with members (null: all included, weight 1); amountDue = SplitPlan.amounts(totalAmount, shares).
     */
    suspend fun create(activity: ActivityEntity, members: List<Member>, shares: List<SplitPlan.Share>? = null): Long =
        db.withTransaction {
            // Forces id 0 so a new id is always generated, even if the caller passes an existing
            // one.
            val id = dao.insert(activity.copy(id = 0))
            // Without shares, every member gets a default Share. When shares is shorter than
            // members, the missing positions also take defaults below.
            val plan = shares ?: List(members.size) { SplitPlan.Share() }
            // A null total is treated as 0. Only SPLIT computes dues, so shares affect no other
            // type.
            val dues = if (activity.type == ActivityType.SPLIT) SplitPlan.amounts(activity.totalAmount ?: 0L, plan) else null
            dao.insertRows(
                members.mapIndexed { i, m ->
                    ActivityMemberEntity(
                        activityId = id, memberId = m.id, nameSnapshot = m.name, studentNoSnapshot = m.studentNo,
                        included = if (dues != null) plan.getOrNull(i)?.included ?: true else true,
                        weight = if (dues != null) plan.getOrNull(i)?.weight ?: 1 else 1,
                        amountDue = when (activity.type) {
                            // Every row copies the same per-person amount, which stays null if the
                            // activity has none.
                            ActivityType.PAYMENT -> activity.perPersonAmount
                            // Dues line up with members by index i.
                            ActivityType.SPLIT -> dues?.getOrNull(i)
                            else -> null
                        },
                        position = i,
                    )
                },
            )
            // Returns the new activity's id.
            id
        }

    /**
     * Writes the whole row as given, so the caller must pass a full copy of the stored row.
     */
    suspend fun updateRow(row: ActivityMemberEntity) = dao.updateRow(row)

    suspend fun setStatus(activityId: Long, memberId: Long, status: MemberStatus) {
        // Does nothing when the member has no row in that activity.
        dao.getRow(activityId, memberId)?.let { dao.updateRow(it.copy(status = status)) }
    }

    suspend fun setArchived(id: Long, archived: Boolean) = dao.setArchived(id, archived)

    /** Saves the total and each row's included/weight with its recomputed amountDue (memberId -> share). */
    suspend fun applySplit(activityId: Long, totalFen: Long, shares: Map<Long, SplitPlan.Share>) = db.withTransaction {
        // Returns with no change when the activity is missing.
        val activity = dao.get(activityId) ?: return@withTransaction
        val rows = dao.getRows(activityId)
        // Rows missing from the map keep their stored included and weight. Map keys that match no
        // row are ignored.
        val plan = rows.map { shares[it.memberId] ?: SplitPlan.Share(it.included, it.weight) }
        val dues = SplitPlan.amounts(totalFen, plan)
        // The new total and every row's due are written in the same transaction, so they cannot
        // drift apart.
        dao.update(activity.copy(totalAmount = totalFen))
        rows.forEachIndexed { i, r ->
            dao.updateRow(r.copy(included = plan[i].included, weight = plan[i].weight, amountDue = dues[i]))
        }
    }

    /** Same type, scope, amounts and rows under [newTitle]; all rows pending, nothing paid, no photos. */
    suspend fun reuse(id: Long, newTitle: String): Long = db.withTransaction {
        // Throwing inside the transaction means nothing is inserted when the source is gone.
        val source = dao.get(id) ?: throw IllegalStateException(strings.get(R.string.err_source_missing))
        // The title is trimmed, the copy is unarchived, and createdAt is now, so the copy sorts
        // first in newest-first lists.
        val newId = dao.insert(
            source.copy(id = 0, title = newTitle.trim(), archived = false, createdAt = System.currentTimeMillis()),
        )
        dao.insertRows(
            dao.getRows(id).map {
                // Keeps the snapshots, included, weight, amountDue, note and position, but resets
                // status, amountPaid and attachmentPath.
                it.copy(activityId = newId, status = MemberStatus.PENDING, amountPaid = null, attachmentPath = null)
            },
        )
        newId
    }

    suspend fun getAllActivities(): List<ActivityEntity> = dao.getAll()

    private fun listItems(
        activities: List<ActivityEntity>,
        rows: List<ActivityMemberEntity>,
        groups: List<SubGroup>,
    ): List<ActivityListItem> {
        // Grouping once avoids scanning every row for each activity. An activity with no rows gets
        // an empty list, so all its counts are zero.
        val byActivity = rows.groupBy { it.activityId }
        return activities.map { a ->
            val c = Counts(byActivity[a.id].orEmpty())
            ActivityListItem(a, scopeLabel(a, groups), c.done, c.total, c.unfinished)
        }
    }

    private fun detail(a: ActivityEntity, rows: List<ActivityMemberEntity>, groups: List<SubGroup>): ActivityDetail {
        val c = Counts(rows)
        // Rows are sorted by position again, so detail order holds even when given unsorted rows.
        return ActivityDetail(
            activity = a,
            rows = rows.sortedBy { it.position }.map { ActivityMemberRow(it, it.nameSnapshot, it.studentNoSnapshot) },
            scopeLabel = scopeLabel(a, groups),
            doneCount = c.done, totalCount = c.total, unfinishedCount = c.unfinished,
            participated = c.done, pending = c.unfinished, excluded = c.excluded,
            splitTotal = c.due, splitPaid = c.paid, splitUnpaid = (c.due - c.paid).coerceAtLeast(0L),
        )
    }

    private fun scopeLabel(a: ActivityEntity, groups: List<SubGroup>): String {
        if (a.scopeType == ScopeType.CLASS) return strings.get(R.string.scope_whole_class)
        // Skips pieces that are not numbers. For example, "3, 5,x" gives [3, 5].
        val ids = a.groupIds.split(',').mapNotNull { it.trim().toLongOrNull() }
        // Ids of groups that no longer exist are dropped. Names follow the order of the stored id
        // string.
        val names = ids.mapNotNull { id -> groups.firstOrNull { it.id == id }?.name }
        // Resolved names are joined with "、". If none resolve, the fallback label is used.
        return if (names.isEmpty()) strings.get(R.string.scope_subgroup_fallback) else names.joinToString("、")
    }

    /**
     * The one place of the counting rules: unfinished = included && PENDING; done = included && PAID;
     * total = included && not EXCUSED; excluded = !included || EXCUSED; money sums over included rows.
     */
    private class Counts(rows: List<ActivityMemberEntity>) {
        /**
         * Example with four rows: included PENDING, included PAID, included EXCUSED, and not
         * included PENDING. That gives unfinished 1, done 1, total 2 and excluded 2.
         */
        val unfinished = rows.count { it.included && it.status == MemberStatus.PENDING }
        val done = rows.count { it.included && it.status == MemberStatus.PAID }
        val total = rows.count { it.included && it.status != MemberStatus.EXCUSED }
        /**
         * A row that is both not included and EXCUSED still counts once.
         */
        val excluded = rows.count { !it.included || it.status == MemberStatus.EXCUSED }
        /**
         * Money sums over included rows, EXCUSED ones among them. A null amount counts as 0.
         */
        val due = rows.filter { it.included }.sumOf { it.amountDue ?: 0L }
        val paid = rows.filter { it.included }.sumOf { it.amountPaid ?: 0L }
    }
}
