/*
 * Runs a three-step wizard for creating an activity and keeps all its progress in
 * ActivityWizardViewModel. The step shown comes from vm.step. The back arrow and the system back
 * key both call vm.back, and the arrow leaves the screen only when vm.back returns false. The
 * details step collects the title, amounts, split plan, deadline and note. It then calls vm.create
 * in a coroutine and shows any IllegalArgumentException message in the snackbar.
 */
package com.zalmenix.app.ui.activities

import android.app.DatePickerDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.R
import com.zalmenix.app.data.ActivityTemplates
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.ScopeType
import com.zalmenix.app.di.AppViewModelFactory
import com.zalmenix.app.i18n.DateFormats
import com.zalmenix.app.ui.activities.ActivityWizardViewModel.Step
import com.zalmenix.app.ui.components.TypeChip
import java.util.Calendar
import kotlinx.coroutines.launch

/** New activity: pick a type, then the scope, then fill in the details and create it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityWizardScreen(onBack: () -> Unit, onCreated: (Long) -> Unit) {
    val app = LocalContext.current.applicationContext as ClassRecordApp
    // The fixed key makes repeat calls under the same owner return the same view model, so entered
    // values outlive recomposition.
    val vm: ActivityWizardViewModel = viewModel(key = "wizard", factory = AppViewModelFactory(app.container))
    val snackbar = remember { SnackbarHostState() }
    // On the first step the system back is not intercepted and leaves the screen as usual. On
    // later steps it moves one step back, and the return value of vm.back is ignored here.
    BackHandler(enabled = vm.step != Step.TYPE) { vm.back() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.wizard_title)) },
                navigationIcon = {
                    IconButton(onClick = { if (!vm.back()) onBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each step carries its own heading resource in label.
            Text(stringResource(vm.step.label), style = MaterialTheme.typography.titleMedium)
            when (vm.step) {
                Step.TYPE -> TypeStep(vm)
                Step.SCOPE -> ScopeStep(vm)
                Step.DETAILS -> DetailsStep(vm, snackbar, onCreated)
            }
        }
    }
}

@Composable
private fun TypeStep(vm: ActivityWizardViewModel) {
    // Cards follow the enum's declaration order. The when has no else, so adding a type means
    // adding a description here.
    ActivityType.entries.forEach { type ->
        val desc = when (type) {
            ActivityType.ATTENDANCE -> R.string.wizard_type_attendance_desc
            ActivityType.PAYMENT -> R.string.wizard_type_payment_desc
            ActivityType.SPLIT -> R.string.wizard_type_split_desc
            ActivityType.CHECKLIST -> R.string.wizard_type_checklist_desc
        }
        Card(Modifier.fillMaxWidth().clickable { vm.pickType(type) }) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TypeChip(type)
                Text(stringResource(desc), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun ScopeStep(vm: ActivityWizardViewModel) {
    val scope by vm.scope.collectAsState()
    val groups by vm.groups.collectAsState()
    // Each radio row's selection comes from comparing scope.type, so the choice lives in the view
    // model, not in this composable.
    ChoiceRow(scope.type == ScopeType.CLASS, stringResource(R.string.wizard_whole_class)) {
        vm.setScopeType(ScopeType.CLASS)
    }
    ChoiceRow(scope.type == ScopeType.GROUP, stringResource(R.string.wizard_subgroups)) {
        vm.setScopeType(ScopeType.GROUP)
    }
    if (scope.type == ScopeType.GROUP) {
        // With GROUP chosen but no sub-groups, a hint appears and the list below stays empty.
        if (groups.isEmpty()) Text(stringResource(R.string.wizard_no_subgroups), style = MaterialTheme.typography.bodySmall)
        groups.forEach { g ->
            Row(
                Modifier.fillMaxWidth().clickable { vm.toggleGroup(g.group.id) }.padding(start = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row and the checkbox both call toggleGroup, so either tap flips the same id
                // in scope.groupIds.
                Checkbox(checked = g.group.id in scope.groupIds, onCheckedChange = { vm.toggleGroup(g.group.id) })
                // The count leaves out archived members; for example, a group of 5 with one
                // archived member shows (4).
                Text("${g.group.name} (${g.members.count { !it.archived }})")
            }
        }
    }
    // next is called with no checks here; whether an empty group selection may proceed is decided
    // by the view model.
    Button(onClick = vm::next, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.action_next)) }
}

@Composable
private fun ChoiceRow(selected: Boolean, label: String, onClick: () -> Unit) {
    // The row and the radio button share onClick, so tapping the label also selects.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailsStep(vm: ActivityWizardViewModel, snackbar: SnackbarHostState, onCreated: (Long) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy disables the create button so a second tap cannot start another create while one is
    // running.
    var busy by remember { mutableStateOf(false) }
    TypeChip(vm.type)
    OutlinedTextField(
        value = vm.title,
        onValueChange = { vm.title = it },
        label = { Text(stringResource(R.string.wizard_title_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Text(stringResource(R.string.wizard_templates), style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping a template chip replaces the whole title rather than appending to it.
        ActivityTemplates.titles(vm.type, context).forEach { t ->
            SuggestionChip(onClick = { vm.title = t }, label = { Text(t) })
        }
    }
    // Only PAYMENT shows a per-person amount, and only SPLIT shows the total and the plan editor;
    // other types get no money fields.
    when (vm.type) {
        ActivityType.PAYMENT -> OutlinedTextField(
            value = vm.perPersonYuan,
            onValueChange = { vm.perPersonYuan = it },
            label = { Text(stringResource(R.string.wizard_per_person)) },
            placeholder = { Text(stringResource(R.string.wizard_per_person_hint)) },
            supportingText = { Text(stringResource(R.string.wizard_per_person_support)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        ActivityType.SPLIT -> {
            OutlinedTextField(
                value = vm.splitTotalYuan,
                onValueChange = { vm.splitTotalYuan = it },
                label = { Text(stringResource(R.string.wizard_split_total)) },
                placeholder = { Text(stringResource(R.string.wizard_split_total_hint)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The editor receives the total as typed text and writes every row change back to
            // vm.splitRows.
            SplitPlanEditor(vm.splitTotalYuan, vm.splitRows, onChange = { vm.splitRows = it })
        }
        else -> Unit
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The picker opens on the stored deadline, or on today when none is set. The picked day is
        // stored as 23:59:00 local time, so the deadline covers that whole day. Calendar's 0-based
        // month is passed through unchanged.
        OutlinedButton(onClick = {
            val cal = Calendar.getInstance().apply { vm.deadline?.let { timeInMillis = it } }
            DatePickerDialog(context, { _, y, m, d ->
                vm.deadline = Calendar.getInstance().apply { set(y, m, d, 23, 59, 0) }.timeInMillis
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }) {
            // Until a deadline is set, the button shows the set-deadline label. Afterwards it
            // shows the date, and a clear button appears beside it.
            Text(vm.deadline?.let { DateFormats.formatDate(context, it) } ?: stringResource(R.string.wizard_deadline_set))
        }
        if (vm.deadline != null) {
            TextButton(onClick = { vm.deadline = null }) { Text(stringResource(R.string.wizard_deadline_clear)) }
        }
    }
    OutlinedTextField(
        value = vm.note,
        onValueChange = { vm.note = it },
        label = { Text(stringResource(R.string.note_label)) },
        modifier = Modifier.fillMaxWidth(),
    )
    Button(
        enabled = !busy,
        onClick = {
            busy = true
            scope.launch {
                // Only IllegalArgumentException is caught here. busy is reset, any snackbar
                // already showing is dismissed so the new message appears at once, and a null
                // message shows as empty text.
                val id = try {
                    vm.create()
                } catch (e: IllegalArgumentException) {
                    busy = false
                    snackbar.currentSnackbarData?.dismiss()
                    snackbar.showSnackbar(e.message.orEmpty())
                    return@launch
                }
                // On success busy is not reset, so the button stays disabled after onCreated
                // receives the new id.
                onCreated(id)
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.action_create)) }
}
