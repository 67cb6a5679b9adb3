/*
 * Reads and writes sub-groups and joins each group with its members in memory from three tables.
 * observeAll combines the group, link and member streams, so a change in any one of them emits the
 * whole joined list again. getAll runs the same join once. create and update each run in a
 * transaction, so a group's row and its links change together.
 */
package com.zalmenix.app.data.repo

import androidx.room.withTransaction
import com.zalmenix.app.data.db.AppDatabase
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.entity.SubGroup
import com.zalmenix.app.data.entity.SubGroupMember
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

data class SubGroupWithMembers(val group: SubGroup, val members: List<Member>)

class SubGroupRepository(private val db: AppDatabase) {
    private val dao = db.subGroupDao()

    fun observeAll(): Flow<List<SubGroupWithMembers>> =
        combine(dao.observeGroups(), dao.observeLinks(), db.memberDao().observeAll(), ::join)

    suspend fun getAll(): List<SubGroupWithMembers> =
        join(dao.getGroups(), dao.getLinks(), db.memberDao().getAll())

    suspend fun get(id: Long): SubGroupWithMembers? = getAll().firstOrNull { it.group.id == id }

    suspend fun create(name: String, memberIds: Set<Long>): Long = db.withTransaction {
        val id = dao.insert(SubGroup(name = name.trim()))
        dao.insertLinks(memberIds.map { SubGroupMember(id, it) })
        id
    }

    suspend fun update(id: Long, name: String, memberIds: Set<Long>) = db.withTransaction {
        dao.update(SubGroup(id, name.trim()))
        // Links are replaced as a whole: clearing first drops any member left out of memberIds,
        // and an empty set leaves the group with no members.
        dao.clearLinks(id)
        dao.insertLinks(memberIds.map { SubGroupMember(id, it) })
    }

    /**
     * Links to a member id missing from members are skipped by mapNotNull, and the remaining
     * members are sorted by id. For example, links to 7, 3 and 9 with member 9 absent give [3, 7].
     */
    private fun join(groups: List<SubGroup>, links: List<SubGroupMember>, members: List<Member>): List<SubGroupWithMembers> {
        val byId = members.associateBy { it.id }
        val linksByGroup = links.groupBy { it.groupId }
        return groups.map { g ->
            SubGroupWithMembers(g, linksByGroup[g.id].orEmpty().mapNotNull { byId[it.memberId] }.sortedBy { it.id })
        }
    }
}
