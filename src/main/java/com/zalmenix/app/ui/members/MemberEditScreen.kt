package com.zalmenix.app.ui.members

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.R
import com.zalmenix.app.di.AppViewModelFactory

/** Add (memberId == null) or edit a member: name, student number, note; archive an existing one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemberEditScreen(memberId: Long?, onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as ClassRecordApp
    val vm: MemberEditViewModel = viewModel(
        key = "member-$memberId",
        factory = AppViewModelFactory(app.container, memberId = memberId),
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (memberId == null) ComposableSingletonsMembersScreen.addMemberTitle(currentComposer, 0) else ComposableSingletonsMembersScreen.editMemberTitle(currentComposer, 0)
                },
                navigationIcon = { MembersBackButton(onBack) },
                actions = {
                    TextButton(onClick = { vm.save(onBack) }) {
                        ComposableSingletonsMembersScreen.saveLabel(this, currentComposer, 0)
                    }
                },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = vm.name,
                onValueChange = { vm.name = it; vm.nameError = false },
                label = { ComposableSingletonsMembersScreen.nameLabel(currentComposer, 0) },
                isError = vm.nameError,
                supportingText = if (vm.nameError) {
                    { Text(stringResource(R.string.err_member_name_required)) }
                } else null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            val takenBy = vm.takenBy
            OutlinedTextField(
                value = vm.studentNo,
                onValueChange = { vm.studentNo = it; vm.takenBy = null },
                label = { ComposableSingletonsMembersScreen.studentNoLabel(currentComposer, 0) },
                isError = takenBy != null,
                supportingText = if (takenBy != null) {
                    { Text(stringResource(R.string.roster_student_taken, vm.studentNo.trim(), takenBy)) }
                } else null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = vm.note,
                onValueChange = { vm.note = it },
                label = { ComposableSingletonsMembersScreen.noteLabel(currentComposer, 0) },
                modifier = Modifier.fillMaxWidth(),
            )
            if (memberId != null) {
                FilterChip(
                    selected = vm.archived,
                    onClick = vm::toggleArchived,
                    label = {
                        Text(stringResource(if (vm.archived) R.string.member_archived_chip else R.string.member_archive_chip))
                    },
                )
                Text(stringResource(R.string.member_archive_hint), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
