/*
 * Reads and writes the class name, which is kept in one class_profile row under the fixed id 1.
 * The insert uses REPLACE, so setName always overwrites that single row instead of adding another.
 */
package com.zalmenix.app.data.repo

import com.zalmenix.app.data.db.AppDatabase
import com.zalmenix.app.data.entity.ClassProfile
import kotlinx.coroutines.flow.Flow

class ClassRepository(db: AppDatabase) {
    private val dao = db.classDao()

    fun observeName(): Flow<String?> = dao.observeName(PROFILE_ID)

    suspend fun getName(): String? = dao.getName(PROFILE_ID)

    /** Trims; the caller has checked that [name] is not blank. */
    suspend fun setName(name: String) = dao.upsert(ClassProfile(PROFILE_ID, name.trim()))

    private companion object {
        const val PROFILE_ID = 1L
    }
}
