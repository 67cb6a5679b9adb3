/*
 * Builds the home screen: the class name in the top bar, a ledger shortcut, member and sub-group
 * shortcut cards, search and archive filters, then the matching activities. All data comes from
 * HomeViewModel's state. The search text and archive tab are kept in saveable state on this
 * screen, and filtering runs on each recomposition over the full activity list. Navigation is
 * handed to the callbacks passed in. The list keeps 88dp of bottom padding so its last item can
 * scroll out from under the floating button.
 */
package com.zalmenix.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.GroupWork
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.R
import com.zalmenix.app.data.repo.ActivityListItem
import com.zalmenix.app.di.AppViewModelFactory
import com.zalmenix.app.ui.theme.appColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenActivity: (Long) -> Unit,
    onNewActivity: () -> Unit,
    onMembers: () -> Unit,
    onSubGroups: () -> Unit,
    onClassEdit: () -> Unit,
    onLedger: () -> Unit,
    onSettings: () -> Unit,
) {
    val app = LocalContext.current.applicationContext as ClassRecordApp
    // A fixed key makes the screen reuse the same HomeViewModel instance within its
    // ViewModelStoreOwner.
    val vm: HomeViewModel = viewModel(key = "home", factory = AppViewModelFactory(app.container))
    val state by vm.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the query and the chosen tab across configuration changes. Both are
    // passed on as MutableState so the filter row can write them.
    val query = rememberSaveable { mutableStateOf("") }
    val archiveFilter = rememberSaveable { mutableStateOf(ActivityArchiveFilter.ACTIVE) }
    val archived = archiveFilter.value == ActivityArchiveFilter.ARCHIVED
    // Keeps items whose archived flag matches the tab and whose title contains the trimmed query,
    // ignoring case. A blank query trims to "", which every title contains, so only the tab
    // filters. For example, "  Trip " matches "Spring trip".
    val shown = state.activities.filter {
        it.activity.archived == archived && it.activity.title.contains(query.value.trim(), ignoreCase = true)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        state.className ?: stringResource(R.string.unnamed_class),
                        modifier = Modifier.clickable(onClick = onClassEdit),
                    )
                },
                actions = {
                    IconButton(onClick = onClassEdit) {
                        // The class title itself is also clickable and opens the same editor as
                        // this button. A class without a name shows the unnamed label instead.
                        Icon(Icons.Outlined.Edit, contentDescription = stringResource(R.string.cd_edit_class))
                    }
                    IconButton(onClick = onSettings) {
                        Icon(Icons.Outlined.Settings, contentDescription = stringResource(R.string.settings_title))
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = onNewActivity) {
                // The icon has no description, since the text label beside it names the action.
                Icon(Icons.Outlined.Add, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.action_new))
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The ledger shortcut is always the first list item.
            item { LedgerShortcutItem(state, onLedger) }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each count is passed twice to pluralStringResource, once to pick the plural
                    // form and once as the format argument. weight(1f) splits the row evenly
                    // between the two cards.
                    ShortcutCard(
                        title = stringResource(R.string.home_members),
                        body = pluralStringResource(R.plurals.count_people, state.memberCount, state.memberCount),
                        icon = { Icon(Icons.Outlined.People, contentDescription = null) },
                        onClick = onMembers,
                        colors = MaterialTheme.appColors.classScope,
                        modifier = Modifier.weight(1f),
                    )
                    ShortcutCard(
                        title = stringResource(R.string.home_subgroups),
                        body = pluralStringResource(R.plurals.count_groups, state.groupCount, state.groupCount),
                        icon = { Icon(Icons.Outlined.GroupWork, contentDescription = null) },
                        onClick = onSubGroups,
                        colors = MaterialTheme.appColors.groupScope,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            item { ActivitySearchAndFilters(query, archiveFilter) }
            // The content builder gets the same shown list that items iterates, so each index
            // refers to the same activity in both.
            val content = ActivityItemContent(shown) { item: ActivityListItem -> OpenActivityAction(onOpenActivity, item)() }
            items(
                shown.size,
                key = ItemKeyLambda({ (it as ActivityListItem).activity.id }, shown),
                contentType = ItemContentTypeLambda(NullContentTypeLambda, shown),
                itemContent = { index -> content(this, index) },
            )
            // The empty state is added after the search row only when filtering leaves nothing.
            // Its text depends on the state, the query and the tab.
            if (shown.isEmpty()) item { EmptyActivitiesState(state, query.value, archiveFilter.value) }
        }
    }
}
