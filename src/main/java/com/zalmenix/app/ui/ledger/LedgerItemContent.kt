/*
 * Draws one ledger row by index from a holder that shares the entry list, context, coroutine scope
 * and view model across rows. Each row shows headline and supporting text, a signed amount colored
 * by entry type, and a delete button that launches the view model's delete in the holder's scope.
 */
package com.zalmenix.app.ui.ledger

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext

import com.zalmenix.app.data.Money
import com.zalmenix.app.data.entity.LedgerEntry
import com.zalmenix.app.data.entity.LedgerType
import com.zalmenix.app.ui.theme.appColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State captured by a ledger list row.
class LedgerItemContent(
    val items: List<LedgerEntry>,
    val context: Context,
    val scope: CoroutineScope,
    val vm: LedgerViewModel,
)

@Composable
operator fun LedgerItemContent.invoke(itemScope: LazyItemScope, index: Int) {
    /**
     * Index must lie within items, or this lookup throws.
     */
    val e = items[index]
    ListItem(
        headlineContent = { LedgerEntryHeadline(e) },
        supportingContent = { LedgerEntrySupporting(e, context) },
        trailingContent = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Income gets a plus sign and the success color. Every other type gets a minus
                // sign and the error color.
                val sign = if (e.type == LedgerType.INCOME) "+" else "−"
                val amountColor = if (e.type == LedgerType.INCOME) {
                    MaterialTheme.appColors.success
                } else {
                    MaterialTheme.colorScheme.error
                }
                Text(
                    text = "$sign${Money.formatDisplay(LocalContext.current, e.amountFen)}",
                    color = amountColor,
                )
                // Keyed on scope, vm and e, so the same click lambda is kept across recompositions
                // until one of these changes. Each click deletes by id in a new coroutine.
                val deleteClick = remember<() -> Unit>(scope, vm, e) {
                    { scope.launch { vm.delete(e.id) } }
                }
                IconButton(onClick = deleteClick) {
                    DeleteIcon()
                }
            }
        },
    )
}
