/*
 * Exposes the repository's sub-groups as a StateFlow that starts empty and keeps the upstream
 * running for 5 seconds after the last collector leaves, so a brief gap such as a configuration
 * change does not restart it.
 */
package com.zalmenix.app.ui.subgroups

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalmenix.app.data.repo.SubGroupRepository
import com.zalmenix.app.data.repo.SubGroupWithMembers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class SubGroupsViewModel(subGroupRepository: SubGroupRepository) : ViewModel() {
    val groups: StateFlow<List<SubGroupWithMembers>> =
        subGroupRepository.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
