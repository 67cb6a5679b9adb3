/*
 * Screen and row pieces for editing one sub-group. SubGroupEditViewModel holds the name, its error
 * flag, the member list and the ticked ids. The screen reads these as Compose state, so typing or
 * ticking redraws the matching parts. The name field writes straight into the view model and
 * clears the error as soon as the user types. Save hands control to vm.save, which calls onBack
 * only after the repository write has finished. Rows are built by the three factory functions at
 * the end, which return composable lambdas for the caller to invoke.
 */
package com.zalmenix.app.ui.subgroups

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.R
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.di.AppViewModelFactory

/** Name a sub-group and tick its members (groupId == null: a new group). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubGroupEditScreen(groupId: Long?, onBack: () -> Unit) {
    // The cast requires the application class to be ClassRecordApp; its container supplies the
    // repositories through the factory.
    val app = LocalContext.current.applicationContext as ClassRecordApp
    // The key includes groupId, so each group gets its own view model: opening group 7 after group
    // 5 does not reuse group 5's name and ticks, and a new group uses the key "group-null".
    val vm: SubGroupEditViewModel = viewModel(
        key = "group-$groupId",
        factory = AppViewModelFactory(app.container, groupId = groupId),
    )
    // members starts empty and fills once the view model's load finishes, which repaints the list.
    val members = vm.members
    val rowContent = SubGroupEditItemContent(members, vm)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (groupId == null) R.string.subgroup_new else R.string.subgroup_edit)) },
                navigationIcon = { SubGroupsBackButton(onBack)() },
                actions = {
                    TextButton(onClick = { vm.save(onBack) }) {
                        Text(stringResource(R.string.action_save))
                    }
                },
            )
        },
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            // The name field is the first list item, so it scrolls together with the member rows.
            item {
                OutlinedTextField(
                    value = vm.name,
                    onValueChange = { vm.name = it; vm.nameError = false },
                    label = { Text(stringResource(R.string.subgroup_name)) },
                    placeholder = { Text(stringResource(R.string.subgroup_name_hint)) },
                    isError = vm.nameError,
                    supportingText = if (vm.nameError) {
                        { Text(stringResource(R.string.err_subgroup_name)) }
                    } else null,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                )
            }
            item {
                Text(
                    stringResource(R.string.subgroup_members_hint),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            // Rows are keyed by member id, so ticking a box keeps each row's state attached to the
            // same member when the list updates.
            items(
                count = members.size,
                key = { members[it].id },
                contentType = SubGroupEditContentType(SubGroupsNullContentType, members),
                itemContent = { rowContent(this, it) },
            )
        }
    }
}

/**
 * These return composable lambdas instead of being composable, so they can be built outside
 * composition and invoked where the row places its headline, supporting line and trailing content.
 */
fun SubGroupEditHeadline(member: Member): @Composable () -> Unit = { Text(member.name) }

/**
 * The member's student number fills the placeholder in the label resource.
 */
fun SubGroupEditStudentNoLine(studentNo: String): @Composable () -> Unit = {
    Text(stringResource(R.string.student_no_label, studentNo))
}

/** The member's tick box (shown as the row's trailing content). */
fun SubGroupEditTrailing(vm: SubGroupEditViewModel, member: Member): @Composable () -> Unit = {
    Checkbox(checked = member.id in vm.selected, onCheckedChange = { vm.toggleMember(member) })
}
