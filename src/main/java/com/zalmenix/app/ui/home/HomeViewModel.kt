/*
 * Merges five repository streams into one HomeUiState for the home screen. Any emission from a
 * source produces a new state, and the screen filters activities itself using
 * ActivityArchiveFilter.
 */
package com.zalmenix.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalmenix.app.data.repo.ActivityListItem
import com.zalmenix.app.data.repo.ActivityRepository
import com.zalmenix.app.data.repo.ClassRepository
import com.zalmenix.app.data.repo.LedgerRepository
import com.zalmenix.app.data.repo.MemberRepository
import com.zalmenix.app.data.repo.SubGroupRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Selects which activities the home list shows: the active ones or the archived ones.
 */
enum class ActivityArchiveFilter { ACTIVE, ARCHIVED }

data class HomeUiState(
    val className: String? = null,
    val activities: List<ActivityListItem> = emptyList(),  // newest first
    val memberCount: Int = 0,                              // active members
    val groupCount: Int = 0,
    val ledgerBalanceFen: Long = 0,
)

class HomeViewModel(
    classRepository: ClassRepository,
    memberRepository: MemberRepository,
    subGroupRepository: SubGroupRepository,
    activityRepository: ActivityRepository,
    ledgerRepository: LedgerRepository,
) : ViewModel() {
    /**
     * combine waits for each source to emit once, so the default HomeUiState is shown until then.
     * Eager sharing starts collecting when the view model is created. Only non-archived members
     * are counted, while groupCount counts every group.
     */
    val state: StateFlow<HomeUiState> = combine(
        classRepository.observeName(),
        activityRepository.observeList(),
        memberRepository.observeAll(),
        subGroupRepository.observeAll(),
        ledgerRepository.observeBalance(),
    ) { name, activities, members, groups, balance ->
        HomeUiState(name, activities, members.count { !it.archived }, groups.size, balance)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, HomeUiState())
}
