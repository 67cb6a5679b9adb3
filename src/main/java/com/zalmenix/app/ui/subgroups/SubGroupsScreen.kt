/*
 * Lists all sub-groups from SubGroupsViewModel's StateFlow, each with a member count. A tap on a
 * row calls onEdit with that group's id; the add button calls onEdit(null) for a new group. The
 * list redraws whenever the repository's observed data changes.
 */
package com.zalmenix.app.ui.subgroups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.R
import com.zalmenix.app.data.repo.SubGroupWithMembers
import com.zalmenix.app.di.AppViewModelFactory
import com.zalmenix.app.ui.components.EmptyState

/** Sub-groups with their member counts; tap to edit, + for a new one (onEdit(null)). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubGroupsScreen(onBack: () -> Unit, onEdit: (Long?) -> Unit) {
    val app = LocalContext.current.applicationContext as ClassRecordApp
    // The view model is scoped to this screen's back-stack entry, so the flow survives
    // recomposition.
    val vm: SubGroupsViewModel = viewModel(factory = AppViewModelFactory(app.container))
    // collectAsStateWithLifecycle stops collecting while the screen is below the STARTED state.
    val groups = vm.groups.collectAsStateWithLifecycle().value
    val rowContent = SubGroupsItemContent(groups, onEdit)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.subgroups_title)) },
                navigationIcon = { SubGroupsBackButton(onBack)() },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { onEdit(null) }) {
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.cd_add_subgroup))
            }
        },
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            // The empty-state item is added on top of a zero-count items block, so an empty list
            // shows just the message. Because the flow starts with an empty list, the message can
            // flash before the first real emission.
            if (groups.isEmpty()) {
                item { EmptyState(stringResource(R.string.subgroups_empty_title), stringResource(R.string.subgroups_empty_sub)) }
            }
            items(
                count = groups.size,
                key = SubGroupsItemKey({ it.group.id }, groups),
                contentType = SubGroupsContentType(SubGroupsNullContentType, groups),
                itemContent = { rowContent(this, it) },
            )
        }
    }
}

@Composable
fun GroupRow(item: SubGroupWithMembers, onEdit: () -> Unit) {
    ListItem(
        headlineContent = { Text(item.group.name) },
        supportingContent = { Text(pluralStringResource(R.plurals.count_people, item.members.size, item.members.size)) },
        modifier = Modifier.clickable(onClick = onEdit),
    )
}
