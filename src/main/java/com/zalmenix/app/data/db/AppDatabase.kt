/*
 * Declares the Room database with seven entity tables at schema version 1 and one DAO per area,
 * and builds it on the file "class_record.db". The repositories each take their DAO from an
 * instance built here. Schema export is off, and no migrations are declared.
 */
package com.zalmenix.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zalmenix.app.data.entity.ActivityEntity
import com.zalmenix.app.data.entity.ActivityMemberEntity
import com.zalmenix.app.data.entity.ClassProfile
import com.zalmenix.app.data.entity.LedgerEntry
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.entity.SubGroup
import com.zalmenix.app.data.entity.SubGroupMember

@Database(
    entities = [
        ClassProfile::class, Member::class, SubGroup::class, SubGroupMember::class,
        ActivityEntity::class, ActivityMemberEntity::class, LedgerEntry::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun classDao(): ClassDao
    abstract fun memberDao(): MemberDao
    abstract fun subGroupDao(): SubGroupDao
    abstract fun activityDao(): ActivityDao
    abstract fun ledgerDao(): LedgerDao

    companion object {
        /**
         * The builder gets the application context, so the database never holds on to an Activity.
         * Each call builds a new database object, so the app should build one and share it.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "class_record.db").build()
    }
}
