/*
 * Runs a four-step first-use flow where the current step, the text inputs and the group selection
 * live in OnboardingViewModel's ui state, and the member list arrives as a separate members flow.
 * OnboardingScreen owns the view model, the snackbar host and a coroutine scope. It passes each
 * step composable only plain values and callbacks, so the step composables hold no state of their
 * own. Field edits go straight to vm.update as copies of the state. Actions that may report
 * through the snackbar run as launched coroutines in helper functions that receive the view model.
 * The done page ends the flow by calling onFinished with true or false.
 */
package com.zalmenix.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.R
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.di.AppViewModelFactory
import com.zalmenix.app.ui.theme.appColors
import kotlinx.coroutines.launch

/**
 * 首次使用引导。
 *
 * 固定流程(正常推进):
 * ```
 * 建班 → 录名单(至少 1 人才能继续) → 建分组(可跳过) → 完成
 * ```
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnboardingScreen(
    onFinished: (Boolean) -> Unit,
) {
    // The application context must be a ClassRecordApp, or the cast throws. The factory is rebuilt
    // on every recomposition, but viewModel() uses it only when the owner's store has no
    // OnboardingViewModel yet, so the same view model is kept across recompositions.
    val context = LocalContext.current
    val app = context.applicationContext as ClassRecordApp
    val factory = AppViewModelFactory(app.container)

    // Fails with IllegalStateException when composed without any ViewModelStoreOwner in scope, for
    // example in a bare preview.
    @Suppress("LocalContextViewModelStoreOwner")
    val owner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

    val vm: OnboardingViewModel = viewModel(viewModelStoreOwner = owner, factory = factory)
    // Both flows are collected only while the lifecycle is at least STARTED. ui drives the step
    // and the input fields. members drives the lists in steps 1 and 2 and the empty check before
    // leaving step 1.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val members by vm.members.collectAsStateWithLifecycle()
    // Remembered so that the snackbar host and the launch scope survive recomposition. Coroutines
    // launched from scope are cancelled when the screen leaves composition.
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.onboarding_title)) }) },
        snackbarHost = { SnackbarHost(snack) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .padding(horizontal = 20.dp),
        ) {
            // 进度条
            LinearProgressIndicator(
                progress = { (ui.step + 1) / 4f },
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.primaryContainer,
            )
            Spacer(Modifier.height(20.dp))

            // step selects the page: 0 is the class name, 1 is members, 2 is the group, and any
            // other value is the done page. The progress bar above shows (step + 1) / 4, so step 0
            // gives 0.25 and step 3 gives 1.0.
            when (ui.step) {
                // Typing writes into ui.className through a state copy. Next and Skip run their
                // helpers in the remembered scope, and only the Skip path is handed onFinished, so
                // it can leave onboarding from the first page.
                0 -> StepClassName(
                    className = ui.className,
                    onClassNameChange = { v -> vm.update { s -> s.copy(className = v) } },
                    onNext = { scope.launch { submitClassName(vm, snack, context) } },
                    onSkip = {
                        scope.launch { exitOnboarding(vm, onFinished, snack, context) }
                    },
                )
                // Name and student-number edits each copy into ui state as typed. Back calls
                // vm.back directly, with no check.
                1 -> StepMembers(
                    currentMembers = members,
                    memberNameInput = ui.memberName,
                    studentNoInput = ui.studentNo,
                    onMemberNameChange = { v -> vm.update { s -> s.copy(memberName = v) } },
                    onStudentNoChange = { v -> vm.update { s -> s.copy(studentNo = v) } },
                    onAdd = { scope.launch { addMember(vm, snack, context) } },
                    onBack = { vm.back() },
                    onNext = {
                        if (members.isEmpty()) {
                            // members is the value read at the last recomposition. With nobody
                            // added, the step stays at 1 and the warning helper runs instead of
                            // advancing.
                            scope.launch { warnNoMembers(snack, context) }
                        } else {
                            vm.next()
                        }
                    },
                )
                // Skip calls vm.next without using groupName or the selection. Create runs
                // createGroup with the view model that holds the typed name and the selected ids.
                2 -> StepGroup(
                    currentMembers = members,
                    groupNameInput = ui.groupName,
                    selected = ui.selectedMemberIds,
                    onGroupNameChange = { v -> vm.update { s -> s.copy(groupName = v) } },
                    onToggleMember = vm::toggleMember,
                    onBack = { vm.back() },
                    onSkip = { vm.next() },
                    onCreateAndNext = { scope.launch { createGroup(vm, snack, context) } },
                )
                else -> StepDone(
                    onBeginOne = { onFinished(false) },
                    onFinish = { onFinished(true) },
                )
            }
        }
    }
}

@Composable
private fun StepClassName(
    className: String,
    onClassNameChange: (String) -> Unit,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    // Scrolls vertically so that the fields and buttons stay reachable when the parent's IME
    // padding shrinks the available height.
    Column(
        Modifier
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            text = stringResource(R.string.onboarding_class_headline),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.onboarding_class_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(20.dp))
        OutlinedTextField(
            value = className,
            onValueChange = onClassNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.onboarding_class_label)) },
            placeholder = { Text(stringResource(R.string.onboarding_class_hint)) },
            singleLine = true,
        )
        Spacer(Modifier.height(24.dp))
        // Disabled while className is blank or only whitespace, such as "   ". Skip below is
        // always enabled.
        Button(
            onClick = onNext,
            enabled = className.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.action_next)) }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onSkip,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.onboarding_skip)) }
    }
}

/**
 * Fills the height and gives a weighted LazyColumn the leftover space, instead of wrapping in
 * verticalScroll. A LazyColumn inside a vertically scrolling parent gets unbounded height and
 * throws.
 */
@Composable
private fun StepMembers(
    currentMembers: List<Member>,
    memberNameInput: String,
    studentNoInput: String,
    onMemberNameChange: (String) -> Unit,
    onStudentNoChange: (String) -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Text(
            text = stringResource(R.string.onboarding_members_headline),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.appColors.classScope.color,
        )
        Text(
            text = stringResource(R.string.onboarding_members_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = memberNameInput,
            onValueChange = onMemberNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.member_name)) },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = studentNoInput,
            onValueChange = onStudentNoChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.member_student_no)) },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // Enabled only with a non-blank name. The student number may be left empty.
        OutlinedButton(
            onClick = onAdd,
            enabled = memberNameInput.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.onboarding_add_to_list)) }
        Spacer(Modifier.height(12.dp))
        // Shows currentMembers.size through a formatted string resource; for example, it shows 3
        // after three successful adds.
        Text(
            text = stringResource(R.string.onboarding_added_count, currentMembers.size),
            style = MaterialTheme.typography.labelLarge,
        )
        // 滚动展示已添加列表(简洁)
        LazyColumn(
            modifier = Modifier.weight(1f),
        ) {
            // Each row is keyed by member id, so rows keep their identity as the list grows, and
            // LazyColumn requires each key to be unique. The weight(1f) above keeps the Back/Next
            // row pinned below the list.
            items(currentMembers, key = { it.id }) { m ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(text = m.name, style = MaterialTheme.typography.bodyLarge)
                    // The student number is drawn only when it is non-null. An empty string would
                    // still produce an empty Text.
                    m.studentNo?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                HorizontalDivider()
            }
        }
        // Next is always enabled here. The rule against an empty list lives in the onNext callback
        // supplied by OnboardingScreen.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.action_back_step)) }
            Button(onClick = onNext) { Text(stringResource(R.string.action_next)) }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Optional group page. Checkbox state comes entirely from selected, and the page reports only taps
 * and text.
 */
@Composable
private fun StepGroup(
    currentMembers: List<Member>,
    groupNameInput: String,
    selected: Set<Long>,
    onGroupNameChange: (String) -> Unit,
    onToggleMember: (Long) -> Unit,
    onBack: () -> Unit,
    onSkip: () -> Unit,
    onCreateAndNext: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Text(
            text = stringResource(R.string.onboarding_group_headline),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.appColors.groupScope.color,
        )
        Text(
            text = stringResource(R.string.onboarding_group_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = groupNameInput,
            onValueChange = onGroupNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.onboarding_subgroup_name)) },
            placeholder = { Text(stringResource(R.string.subgroup_name_hint)) },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.onboarding_select_members),
            style = MaterialTheme.typography.labelLarge,
        )
        LazyColumn(
            modifier = Modifier.weight(1f),
        ) {
            items(currentMembers, key = { it.id }) { m ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The new checked value from the Checkbox is ignored and only m.id is
                    // reported. The box changes only after selected in ui state changes.
                    Checkbox(checked = m.id in selected, onCheckedChange = { onToggleMember(m.id) })
                    Spacer(Modifier.width(4.dp))
                    Text(text = m.name, style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(start = 4.dp))
                    // The same null rule applies as in the members list: the spacer and number
                    // appear only for a non-null studentNo.
                    m.studentNo?.let {
                        Spacer(Modifier.width(6.dp))
                        Text(text = it, style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 4.dp))
                    }
                }
                HorizontalDivider()
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.action_back_step)) }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onSkip) { Text(stringResource(R.string.onboarding_skip)) }
                // Disabled only when a name is typed and nobody is selected. A blank name gives
                // enabled; the name "A" with no selection gives disabled; "A" with two members
                // selected gives enabled.
                Button(
                    onClick = onCreateAndNext,
                    enabled = groupNameInput.isBlank() || selected.isNotEmpty(),
                ) { Text(stringResource(R.string.action_create)) }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Final page. The primary button calls onFinished(true) and the outlined one calls
 * onFinished(false), so the Boolean is what tells the caller which exit was chosen.
 */
@Composable
private fun StepDone(
    onBeginOne: () -> Unit,
    onFinish: () -> Unit,
) {
    Column {
        Text(
            text = stringResource(R.string.onboarding_done_headline),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.appColors.success,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.onboarding_done_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onFinish,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.onboarding_go_home)) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onBeginOne,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.onboarding_first_activity)) }
    }
}
