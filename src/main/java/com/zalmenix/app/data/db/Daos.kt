/*
 * Room DAO interfaces for the class profile, members, sub-groups, activities with their per-member
 * rows, and ledger entries. Most reads come in pairs that run the same query. The Flow form
 * re-emits whenever its table changes, and the suspend form reads once. Each table also has a
 * REPLACE-style insertAll and a clear that deletes every row, so a table's whole contents can be
 * swapped out. Plain @Insert methods keep Room's default abort strategy and return the generated
 * row id.
 */
package com.zalmenix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalmenix.app.data.entity.ActivityEntity
import com.zalmenix.app.data.entity.ActivityMemberEntity
import com.zalmenix.app.data.entity.ClassProfile
import com.zalmenix.app.data.entity.LedgerEntry
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.entity.SubGroup
import com.zalmenix.app.data.entity.SubGroupMember
import kotlinx.coroutines.flow.Flow

@Dao
interface ClassDao {
    /**
     * Emits null while no profile row with this id exists, and emits again on every change to
     * class_profile.
     */
    @Query("SELECT name FROM class_profile WHERE id = :id")
    fun observeName(id: Long): Flow<String?>

    @Query("SELECT name FROM class_profile WHERE id = :id")
    suspend fun getName(id: Long): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: ClassProfile)

    /**
     * Returns every profile row, with no order given.
     */
    @Query("SELECT * FROM class_profile")
    suspend fun getAll(): List<ClassProfile>

    /**
     * REPLACE overwrites any row whose id already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<ClassProfile>)

    @Query("DELETE FROM class_profile")
    suspend fun clear()
}

@Dao
interface MemberDao {
    @Query("SELECT * FROM members ORDER BY id")
    fun observeAll(): Flow<List<Member>>

    @Query("SELECT * FROM members ORDER BY id")
    suspend fun getAll(): List<Member>

    @Query("SELECT * FROM members WHERE id = :id")
    suspend fun get(id: Long): Member?

    @Query("SELECT COUNT(*) FROM members WHERE studentNo = :studentNo AND id != :exceptId")
    suspend fun countStudentNo(studentNo: String, exceptId: Long): Int

    @Insert
    suspend fun insert(member: Member): Long

    /**
     * Matches the row by primary key. If no row has that id, nothing changes.
     */
    @Update
    suspend fun update(member: Member)

    /**
     * Flips only the archived flag without reading the row first, so the other columns stay as
     * they are.
     */
    @Query("UPDATE members SET archived = :archived WHERE id = :id")
    suspend fun setArchived(id: Long, archived: Boolean)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<Member>)

    @Query("DELETE FROM members")
    suspend fun clear()
}

@Dao
interface SubGroupDao {
    @Query("SELECT * FROM sub_groups ORDER BY id")
    fun observeGroups(): Flow<List<SubGroup>>

    @Query("SELECT * FROM sub_groups ORDER BY id")
    suspend fun getGroups(): List<SubGroup>

    /**
     * Links come back in no defined order, and callers filter them in memory.
     */
    @Query("SELECT * FROM sub_group_members")
    fun observeLinks(): Flow<List<SubGroupMember>>

    @Query("SELECT * FROM sub_group_members")
    suspend fun getLinks(): List<SubGroupMember>

    @Insert
    suspend fun insert(group: SubGroup): Long

    @Update
    suspend fun update(group: SubGroup)

    /**
     * Removes every membership of one group but leaves the sub_groups row itself.
     */
    @Query("DELETE FROM sub_group_members WHERE groupId = :groupId")
    suspend fun clearLinks(groupId: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(list: List<SubGroup>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLinks(list: List<SubGroupMember>)

    /**
     * Deletes only the group rows. Links are cleared separately by clearAllLinks.
     */
    @Query("DELETE FROM sub_groups")
    suspend fun clearGroups()

    @Query("DELETE FROM sub_group_members")
    suspend fun clearAllLinks()
}

@Dao
interface ActivityDao {
    /**
     * Newest createdAt comes first, and id DESC breaks ties between activities created in the same
     * millisecond.
     */
    @Query("SELECT * FROM activities ORDER BY createdAt DESC, id DESC")
    fun observeAll(): Flow<List<ActivityEntity>>

    @Query("SELECT * FROM activities ORDER BY createdAt DESC, id DESC")
    suspend fun getAll(): List<ActivityEntity>

    /**
     * Emits null when the id does not exist or its row is deleted later.
     */
    @Query("SELECT * FROM activities WHERE id = :id")
    fun observe(id: Long): Flow<ActivityEntity?>

    @Query("SELECT * FROM activities WHERE id = :id")
    suspend fun get(id: Long): ActivityEntity?

    @Insert
    suspend fun insert(activity: ActivityEntity): Long

    @Update
    suspend fun update(activity: ActivityEntity)

    @Query("UPDATE activities SET archived = :archived WHERE id = :id")
    suspend fun setArchived(id: Long, archived: Boolean)

    /**
     * Ordered by activityId and then by position, so each activity's rows arrive in their stored
     * order.
     */
    @Query("SELECT * FROM activity_members ORDER BY activityId, position")
    fun observeAllRows(): Flow<List<ActivityMemberEntity>>

    @Query("SELECT * FROM activity_members ORDER BY activityId, position")
    suspend fun getAllRows(): List<ActivityMemberEntity>

    @Query("SELECT * FROM activity_members WHERE activityId = :activityId ORDER BY position")
    fun observeRows(activityId: Long): Flow<List<ActivityMemberEntity>>

    @Query("SELECT * FROM activity_members WHERE activityId = :activityId ORDER BY position")
    suspend fun getRows(activityId: Long): List<ActivityMemberEntity>

    /**
     * Returns null when the member has no row in that activity.
     */
    @Query("SELECT * FROM activity_members WHERE activityId = :activityId AND memberId = :memberId")
    suspend fun getRow(activityId: Long, memberId: Long): ActivityMemberEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRows(rows: List<ActivityMemberEntity>)

    /**
     * Matches on the composite key (activityId, memberId). Changing either field in the passed row
     * targets a different row.
     */
    @Update
    suspend fun updateRow(row: ActivityMemberEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<ActivityEntity>)

    @Query("DELETE FROM activities")
    suspend fun clear()

    @Query("DELETE FROM activity_members")
    suspend fun clearRows()
}

@Dao
interface LedgerDao {
    /**
     * Newest time first, with id DESC as the tie-break.
     */
    @Query("SELECT * FROM ledger_entries ORDER BY time DESC, id DESC")
    fun observeAll(): Flow<List<LedgerEntry>>

    @Query("SELECT * FROM ledger_entries ORDER BY time DESC, id DESC")
    suspend fun getAll(): List<LedgerEntry>

    @Insert
    suspend fun insert(entry: LedgerEntry): Long

    /**
     * Deleting an id that does not exist changes nothing.
     */
    @Query("DELETE FROM ledger_entries WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * EXISTS yields 0 or 1, which Room returns as a Boolean. It re-emits whenever ledger_entries
     * changes.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM ledger_entries WHERE sourceActivityId = :activityId)")
    fun observeHasActivity(activityId: Long): Flow<Boolean>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<LedgerEntry>)

    @Query("DELETE FROM ledger_entries")
    suspend fun clear()
}
