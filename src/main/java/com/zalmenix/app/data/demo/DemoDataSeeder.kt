/*
 * Fills an empty app with a sample class inside one transaction, so a failure part-way leaves
 * nothing behind. It creates a class name, eight members and one sub-group of the first four. It
 * then adds one activity of each type and marks some payments as paid. Last, it adds two ledger
 * entries, one of them linked to the payment activity. The later steps depend on the ids that the
 * earlier repository calls return.
 */
package com.zalmenix.app.data.demo

import androidx.room.withTransaction
import com.zalmenix.app.data.db.AppDatabase
import com.zalmenix.app.data.entity.ActivityEntity
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.LedgerType
import com.zalmenix.app.data.entity.MemberStatus
import com.zalmenix.app.data.entity.ScopeType
import com.zalmenix.app.data.repo.ActivityRepository
import com.zalmenix.app.data.repo.ClassRepository
import com.zalmenix.app.data.repo.LedgerRepository
import com.zalmenix.app.data.repo.MemberRepository
import com.zalmenix.app.data.repo.SubGroupRepository
import com.zalmenix.app.i18n.AppStrings

/** Loads a sample class when the app holds no class, member or activity yet. */
class DemoDataSeeder(
    private val db: AppDatabase,
    private val classRepository: ClassRepository,
    private val memberRepository: MemberRepository,
    private val subGroupRepository: SubGroupRepository,
    private val activityRepository: ActivityRepository,
    private val ledgerRepository: LedgerRepository,
    private val strings: AppStrings,
) {
    /** true when it loaded the sample class. */
    suspend fun seedIfEmpty(): Boolean = db.withTransaction {
        // All three checks must hold: a null or blank class name, no members at all (archived ones
        // included) and no activities. Sub-groups and ledger entries are not checked.
        val empty = classRepository.getName().isNullOrBlank() && memberRepository.getAll().isEmpty() &&
            activityRepository.getAllActivities().isEmpty()
        if (!empty) return@withTransaction false
        classRepository.setName("高一（3）班")
        val names = listOf("张伟", "王芳", "李娜", "刘洋", "陈静", "杨帆", "赵磊", "黄敏")
        // Student numbers are "2024" plus a two-digit index from 01, so the first name gets
        // "202401" and the eighth "202408". The ids come back in the same order as the names.
        val ids = names.mapIndexed { i, n -> memberRepository.add(n, "2024%02d".format(i + 1)) }
        // The group gets the first four members, 张伟 to 刘洋.
        val groupId = subGroupRepository.create("第一小组", ids.take(4).toSet())
        // Reads the members back so the rows are built from stored members with their generated
        // ids.
        val members = memberRepository.getAll()
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        // createdAt is staggered so the newest-first list shows checklist (now), split (now − 1
        // day), payment (now − 2 days) and then attendance (now − 3 days).
        activityRepository.create(
            ActivityEntity(title = "早读签到", type = ActivityType.ATTENDANCE, scopeType = ScopeType.CLASS, createdAt = now - 3 * day),
            members,
        )
        // Every row of this PAYMENT activity gets amountDue = 5000 fen, copied from
        // perPersonAmount.
        val paymentId = activityRepository.create(
            ActivityEntity(
                title = "班费收取", type = ActivityType.PAYMENT, scopeType = ScopeType.CLASS, perPersonAmount = 5000,
                deadline = now + 7 * day, createdAt = now - 2 * day,
            ),
            members,
        )
        // Detail rows are sorted by position, so the first three members are marked PAID with
        // amountPaid equal to their 5000-fen due.
        activityRepository.getDetail(paymentId)?.rows?.take(3)?.forEach {
            activityRepository.updateRow(it.member.copy(status = MemberStatus.PAID, amountPaid = it.member.amountDue))
        }
        // Resolves the group's active members, which are the four linked above.
        val groupMembers = activityRepository.scopeMembers(ScopeType.GROUP, listOf(groupId))
        // groupIds holds the single group id as text. create splits the 36000-fen total over the
        // four rows through SplitPlan with default shares.
        activityRepository.create(
            ActivityEntity(
                title = "聚餐AA", type = ActivityType.SPLIT, scopeType = ScopeType.GROUP, groupIds = groupId.toString(),
                totalAmount = 36000, createdAt = now - day,
            ),
            groupMembers,
        )
        activityRepository.create(
            ActivityEntity(title = "作业收交", type = ActivityType.CHECKLIST, scopeType = ScopeType.CLASS, createdAt = now),
            members,
        )
        // 15000 fen matches the three 5000-fen payments marked above. sourceActivityId makes
        // observeHasActivity(paymentId) true.
        ledgerRepository.add(LedgerType.INCOME, 15000, "班费收取", sourceActivityId = paymentId)
        ledgerRepository.add(LedgerType.EXPENSE, 3200, "购买粉笔和板擦")
        true
    }
}
