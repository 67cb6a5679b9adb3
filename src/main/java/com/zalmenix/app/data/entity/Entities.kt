/*
 * Room tables for the class record. All money is in fen, as Long. ClassProfile is used as a single
 * row with a fixed id. Activity rows copy a member's name and student number when the activity is
 * created, so later edits to the member do not change them. No foreign keys are declared, so link
 * and row tables hold plain ids.
 */
package com.zalmenix.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * ClassRepository always passes id 1, so upserting replaces the one profile row.
 */
@Entity(tableName = "class_profile")
data class ClassProfile(@PrimaryKey val id: Long = 1, val name: String)

/**
 * The createdAt default is evaluated each time a Member object is constructed in Kotlin, not by
 * the database.
 */
@Entity(tableName = "members")
data class Member(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val studentNo: String? = null,
    val note: String? = null,
    val archived: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)

@Entity(tableName = "sub_groups")
data class SubGroup(@PrimaryKey(autoGenerate = true) val id: Long = 0, val name: String)

/**
 * The composite key lets a member appear in a given group at most once.
 */
@Entity(tableName = "sub_group_members", primaryKeys = ["groupId", "memberId"])
data class SubGroupMember(val groupId: Long, val memberId: Long)

/**
 * With id 0, Room assigns a new id on insert.
 */
@Entity(tableName = "activities")
data class ActivityEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val type: ActivityType,
    val scopeType: ScopeType,
    /** Comma-separated sub-group ids when scopeType == GROUP. */
    val groupIds: String = "",
    /** Fen, PAYMENT. */
    val perPersonAmount: Long? = null,
    /** Fen, SPLIT. */
    val totalAmount: Long? = null,
    /** Epoch millis. */
    val deadline: Long? = null,
    val note: String? = null,
    val archived: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)

/**
 * The composite key allows one row per member per activity. included and weight feed the SPLIT
 * calculation, and position sets the display order.
 */
@Entity(tableName = "activity_members", primaryKeys = ["activityId", "memberId"])
data class ActivityMemberEntity(
    val activityId: Long,
    val memberId: Long,
    val nameSnapshot: String,
    val studentNoSnapshot: String? = null,
    val status: MemberStatus = MemberStatus.PENDING,
    val included: Boolean = true,
    val weight: Int = 1,
    /** Fen. */
    val amountDue: Long? = null,
    /** Fen. */
    val amountPaid: Long? = null,
    val note: String? = null,
    val attachmentPath: String? = null,
    val position: Int = 0,
)

/**
 * amountFen is a magnitude. LedgerRepository subtracts it for EXPENSE entries and adds it for
 * INCOME entries.
 */
@Entity(tableName = "ledger_entries")
data class LedgerEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: LedgerType,
    val amountFen: Long,
    val title: String,
    val note: String? = null,
    val time: Long = System.currentTimeMillis(),
    val sourceActivityId: Long? = null,
)
