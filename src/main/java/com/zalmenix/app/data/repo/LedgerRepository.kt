/*
 * Wraps the ledger DAO. The balance is computed again from the full entry list on every emission.
 * For example, the income 15000 and expense 3200 added by the seeder give 11800 fen.
 */
package com.zalmenix.app.data.repo

import com.zalmenix.app.data.db.AppDatabase
import com.zalmenix.app.data.entity.LedgerEntry
import com.zalmenix.app.data.entity.LedgerType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LedgerRepository(db: AppDatabase) {
    private val dao = db.ledgerDao()

    /** Newest first. */
    fun observeAll(): Flow<List<LedgerEntry>> = dao.observeAll()

    /** Income minus expense, in fen. */
    fun observeBalance(): Flow<Long> = dao.observeAll().map { list ->
        list.sumOf { if (it.type == LedgerType.INCOME) it.amountFen else -it.amountFen }
    }

    suspend fun getAll(): List<LedgerEntry> = dao.getAll()

    /**
     * The title is trimmed, and a blank or null note is stored as null. time defaults to the
     * moment the entry is constructed.
     */
    suspend fun add(
        type: LedgerType,
        amountFen: Long,
        title: String,
        note: String? = null,
        sourceActivityId: Long? = null,
    ): Long = dao.insert(
        LedgerEntry(
            type = type, amountFen = amountFen, title = title.trim(),
            note = note?.trim()?.ifBlank { null }, sourceActivityId = sourceActivityId,
        ),
    )

    /**
     * Deleting an entry linked to an activity makes observeHasActivity emit false if no other
     * linked entry remains.
     */
    suspend fun delete(id: Long) = dao.delete(id)

    /** True while an entry with that sourceActivityId exists. */
    fun observeHasActivity(activityId: Long): Flow<Boolean> = dao.observeHasActivity(activityId)
}
