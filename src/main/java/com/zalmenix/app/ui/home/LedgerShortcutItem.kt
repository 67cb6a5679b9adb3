/*
 * Renders the ledger shortcut as a full-width card that shows the current ledger balance and calls
 * onLedger when tapped.
 */
package com.zalmenix.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.zalmenix.app.R
import com.zalmenix.app.data.Money
import com.zalmenix.app.ui.theme.appColors

@Composable
internal fun LazyItemScope.LedgerShortcutItem(
    state: HomeUiState,
    onLedger: () -> Unit,
) {
    // state.ledgerBalanceFen goes through Money.formatDisplay with the current context, and the
    // formatted text fills the placeholder in the home_ledger_balance string. The card colours
    // come from the app theme's ledgerShortcut entry.
    ShortcutCard(
        title = stringResource(R.string.home_ledger),
        body =
            stringResource(
                R.string.home_ledger_balance,
                Money.formatDisplay(LocalContext.current, state.ledgerBalanceFen),
            ),
        icon = { Icon(Icons.Outlined.AccountBalanceWallet, contentDescription = null) },
        onClick = onLedger,
        colors = MaterialTheme.appColors.ledgerShortcut,
        modifier = Modifier.fillMaxWidth(),
    )
}
