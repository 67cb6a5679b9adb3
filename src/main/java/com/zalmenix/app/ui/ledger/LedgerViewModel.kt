package com.zalmenix.app.ui.ledger

import androidx.lifecycle.ViewModel
import com.zalmenix.app.R
import com.zalmenix.app.data.Money
import com.zalmenix.app.data.entity.LedgerEntry
import com.zalmenix.app.data.entity.LedgerType
import com.zalmenix.app.data.repo.LedgerRepository
import com.zalmenix.app.i18n.AppStrings
import kotlinx.coroutines.flow.Flow

class LedgerViewModel(
    private val ledgerRepository: LedgerRepository,
    private val appStrings: AppStrings,
) : ViewModel() {
    val entries: Flow<List<LedgerEntry>> = ledgerRepository.observeAll()
    val balance: Flow<Long> = ledgerRepository.observeBalance()

    /** Throws IllegalArgumentException with the text to show when the amount or summary is invalid. */
    suspend fun add(type: LedgerType, wholeYuan: String, title: String, note: String) {
        val fen = Money.parseYuanToFen(wholeYuan)
        require(fen != null && fen > 0) { appStrings.get(R.string.err_ledger_amount) }
        require(title.isNotBlank()) { appStrings.get(R.string.err_ledger_summary) }
        ledgerRepository.add(type, fen, title.trim(), note.trim().ifBlank { null })
    }

    suspend fun delete(id: Long) = ledgerRepository.delete(id)
}
