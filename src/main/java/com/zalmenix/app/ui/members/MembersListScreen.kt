package com.zalmenix.app.ui.members

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.R
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.di.AppViewModelFactory
import com.zalmenix.app.ui.components.EmptyState
import kotlinx.coroutines.launch

/** This lambda as the function type it was built for, by an erased cast (no arity check). */
@Suppress("UNCHECKED_CAST")
internal fun <T> ComposableLambda.asBlock(): T = this as T

/**
 * A scoped block (LazyItemScope/RowScope) as a plain three-argument function: the runtime casts a
 * Function3 block to arity 3, which a compiled composable lambda (always a Function2 first) fails.
 */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
private fun <S> scopedBlock(content: @Composable () -> Unit): (S, Composer, Int) -> Unit {
    val block = content as Function2<Composer, Int, Unit>
    return { _, composer, _ -> block(composer, 0) }
}

// The members screens' constant content blocks, shared through ComposableSingletonsMembersScreen.
internal val MembersTitleContent: @Composable () -> Unit = { Text(stringResource(R.string.members_title)) }
internal val AddMemberTitleContent: @Composable () -> Unit = { Text(stringResource(R.string.member_edit_add)) }
internal val ImportTitleContent: @Composable () -> Unit = { Text(stringResource(R.string.import_title)) }
internal val ArchivedHeaderContent: (LazyItemScope, Composer, Int) -> Unit = scopedBlock {
    Text(
        stringResource(R.string.members_section_archived),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
internal val EmptyRosterContent: (LazyItemScope, Composer, Int) -> Unit = scopedBlock {
    EmptyState(stringResource(R.string.members_empty_title), stringResource(R.string.members_empty_sub))
}
internal val CancelLabelContent: (RowScope, Composer, Int) -> Unit = scopedBlock { Text(stringResource(R.string.action_cancel)) }
internal val ImportHelpContent: @Composable () -> Unit = {
    Text(stringResource(R.string.import_help), style = MaterialTheme.typography.bodySmall)
}
internal val ImportPlaceholderContent: @Composable () -> Unit = { Text(stringResource(R.string.import_placeholder)) }
internal val EditMemberTitleContent: @Composable () -> Unit = { Text(stringResource(R.string.member_edit_edit)) }
internal val SaveLabelContent: (RowScope, Composer, Int) -> Unit = scopedBlock { Text(stringResource(R.string.action_save)) }
internal val NameLabelContent: @Composable () -> Unit = { Text(stringResource(R.string.member_name)) }
internal val StudentNoLabelContent: @Composable () -> Unit = { Text(stringResource(R.string.member_student_no)) }
internal val NoteLabelContent: @Composable () -> Unit = { Text(stringResource(R.string.member_note)) }

/** Roster: active members, then the archived ones in their own section; add, import, tap to edit. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembersScreen(onBack: () -> Unit, onAdd: () -> Unit, onEdit: (Long) -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as ClassRecordApp
    val vm: MembersViewModel = viewModel(factory = AppViewModelFactory(app.container))
    val members = vm.members.collectAsStateWithLifecycle().value
    val active = members.filter { !it.archived }
    val archived = members.filter { it.archived }
    val snackbar = remember { SnackbarHostState() }
    val showImport = remember { mutableStateOf(false) }
    val activeContent = MembersItemContent(active, onEdit)
    val archivedContent = MembersItemContent(archived, onEdit)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ComposableSingletonsMembersScreen.membersTitle(currentComposer, 0) },
                navigationIcon = { MembersBackButton(onBack) },
                actions = { MembersImportButton(showImport) },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAdd) { ComposableSingletonsMembersScreen.addIcon(currentComposer, 0) }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            if (members.isEmpty()) item { ComposableSingletonsMembersScreen.emptyRoster(this, currentComposer, 0) }
            items(
                count = active.size,
                key = MembersItemKey(Member::id, active),
                contentType = MembersItemContentType(MembersNoContentType, active),
                itemContent = { activeContent(this, it) },
            )
            if (archived.isNotEmpty()) {
                item { ComposableSingletonsMembersScreen.archivedHeader(this, currentComposer, 0) }
                items(
                    count = archived.size,
                    key = MembersItemKey(Member::id, archived),
                    contentType = MembersItemContentType(MembersNoContentType, archived),
                    itemContent = { archivedContent(this, it) },
                )
            }
        }
    }
    if (showImport.value) {
        MembersImportDialog(vm, showImport) { raw ->
            vm.viewModelScope.launch { importMembers(vm, raw, snackbar, showImport, context) }
        }
    }
}

@Composable
fun MemberRow(member: Member, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(member.name) },
        supportingContent = { MemberRowSubtitle(member) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
