/*
 * Shows the class ledger: a balance card, the list of entries and a dialog for adding income or an
 * expense. Entries and balance come from LedgerViewModel as lifecycle-aware state, and
 * LedgerItemContent builds the list rows. Adding runs addLedgerEntry in the screen's coroutine
 * scope, with the dialog flag and snackbar host passed along. The dialog's fields are local
 * Compose state that starts over each time it opens. The public composables at the end draw the
 * parts of one entry row.
 */
package com.zalmenix.app.ui.ledger

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.R
import com.zalmenix.app.data.Money
import com.zalmenix.app.data.entity.LedgerEntry
import com.zalmenix.app.data.entity.LedgerType
import com.zalmenix.app.di.AppViewModelFactory
import com.zalmenix.app.i18n.DateFormats
import com.zalmenix.app.ui.components.EmptyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LedgerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as ClassRecordApp
    // The fixed key reuses one LedgerViewModel within the current ViewModelStoreOwner.
    val vm: LedgerViewModel = viewModel(key = "ledger", factory = AppViewModelFactory(app.container))
    // Until the first emissions the screen shows an empty list and a zero balance, so the empty
    // state can appear briefly before entries load.
    val entries by vm.entries.collectAsStateWithLifecycle(initialValue = emptyList())
    val balance by vm.balance.collectAsStateWithLifecycle(initialValue = 0L)
    val snackbar = remember { SnackbarHostState() }
    // This scope belongs to LedgerScreen, which stays composed after the dialog closes, so a save
    // launched from the dialog is not cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Held with plain remember, so whether the dialog is open is not kept across configuration
    // changes.
    val showAddDialog = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.ledger_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back))
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddDialog.value = true }) {
                Icon(Icons.Filled.Add, stringResource(R.string.cd_add_ledger))
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Card(Modifier.fillMaxWidth().padding(16.dp)) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.ledger_balance_label), style = MaterialTheme.typography.labelLarge)
                    Text(Money.formatDisplay(context, balance), style = MaterialTheme.typography.headlineMedium)
                    Text(stringResource(R.string.ledger_balance_hint), style = MaterialTheme.typography.bodySmall)
                }
            }
            // The balance card stays visible, and only the area below it switches between the
            // empty message and the list.
            if (entries.isEmpty()) {
                EmptyState(
                    title = stringResource(R.string.ledger_empty_title),
                    body = stringResource(R.string.ledger_empty_sub),
                )
            } else {
                val content = LedgerItemContent(entries, context, scope, vm)
                LazyColumn(Modifier.fillMaxSize()) {
                    // The key lambda reads each entry's id, and the content builder gets the same
                    // entries list, so keys and indexes refer to the same items.
                    items(
                        count = entries.size,
                        key = ItemKeyLambda({ (it as LedgerEntry).id }, entries),
                        contentType = ItemContentTypeLambda(NullContentTypeLambda, entries),
                    ) { index -> content(this, index) }
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold and shown over it while the flag is true.
    if (showAddDialog.value) {
        AddLedgerDialog(vm, showAddDialog, snackbar, scope)
    }
}

/**
 * Its field states are remembered inside this composable, which leaves composition when the dialog
 * hides, so each opening starts with INCOME and empty fields.
 */
@Composable
private fun AddLedgerDialog(
    vm: LedgerViewModel,
    showAddDialog: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
) {
    // The context is read here during composition because the save runs later in a coroutine,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    var type by remember { mutableStateOf(LedgerType.INCOME) }
    var amount by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Tapping outside, pressing back and Cancel all just clear the flag. Save launches
    // addLedgerEntry in the passed scope with the raw amount text, title and note.
    AlertDialog(
        onDismissRequest = { showAddDialog.value = false },
        title = { Text(stringResource(R.string.ledger_add_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = type == LedgerType.INCOME,
                        onClick = { type = LedgerType.INCOME },
                        label = { Text(stringResource(R.string.ledger_income)) },
                    )
                    FilterChip(
                        selected = type == LedgerType.EXPENSE,
                        onClick = { type = LedgerType.EXPENSE },
                        label = { Text(stringResource(R.string.ledger_expense)) },
                    )
                }
                // The decimal keyboard only suggests the input type, and the text is kept unparsed
                // here.
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it },
                    label = { Text(stringResource(R.string.ledger_amount)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                // The placeholder follows the selected type, so it changes as the chips are
                // tapped.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(stringResource(R.string.ledger_summary)) },
                    placeholder = {
                        Text(stringResource(if (type == LedgerType.INCOME) R.string.ledger_income_hint else R.string.ledger_expense_hint))
                    },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text(stringResource(R.string.note_label)) },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch { addLedgerEntry(vm, type, amount, title, note, showAddDialog, snackbar, context) }
            }) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = {
            TextButton(onClick = { showAddDialog.value = false }) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

@Composable
fun LedgerEntryHeadline(entry: LedgerEntry) {
    Text(entry.title)
}

/** Date and time, the note, and where the entry came from when an activity recorded it. */
@Composable
fun LedgerEntrySupporting(entry: LedgerEntry, context: Context) {
    // Null items are dropped: a missing or blank note adds no line, and an entry linked to an
    // activity gets a fixed label rather than its id. For example, an entry with no note and no
    // source shows only its date and time.
    val lines = listOfNotNull(
        DateFormats.formatDateTime(context, entry.time),
        entry.note?.takeIf { it.isNotBlank() },
        entry.sourceActivityId?.let { context.getString(R.string.ledger_from_activity) },
    )
    // Each part goes on its own line.
    Text(lines.joinToString("\n"))
}

@Composable
fun DeleteIcon() {
    // The description gives the icon an accessible label for screen readers.
    Icon(Icons.Outlined.Delete, stringResource(R.string.cd_delete))
}
