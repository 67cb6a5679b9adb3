/*
 * Collects the input for a new activity and saves it through the activity repository. The
 * navigation methods move step, the form writes the detail fields directly, and setScopeType and
 * toggleGroup replace the Scope value. A coroutine started in init re-derives splitRows from the
 * members in scope whenever members, sub-groups or the scope change. create reads all of this
 * state at once and throws IllegalArgumentException with a localized message on bad input.
 */
package com.zalmenix.app.ui.activities

import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalmenix.app.R
import com.zalmenix.app.data.Money
import com.zalmenix.app.data.entity.ActivityEntity
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.entity.ScopeType
import com.zalmenix.app.data.repo.ActivityRepository
import com.zalmenix.app.data.repo.MemberRepository
import com.zalmenix.app.data.repo.SubGroupRepository
import com.zalmenix.app.data.repo.SubGroupWithMembers
import com.zalmenix.app.i18n.AppStrings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The new-activity wizard: type, then scope, then details; [create] validates and saves. */
class ActivityWizardViewModel(
    private val memberRepository: MemberRepository,
    subGroupRepository: SubGroupRepository,
    private val activityRepository: ActivityRepository,
    private val appStrings: AppStrings,
) : ViewModel() {
    enum class Step(@StringRes val label: Int) {
        TYPE(R.string.wizard_step_pick_type),
        SCOPE(R.string.wizard_step_pick_scope),
        DETAILS(R.string.wizard_step_fill_details),
    }

    data class Scope(val type: ScopeType = ScopeType.CLASS, val groupIds: Set<Long> = emptySet())

    var step by mutableStateOf(Step.TYPE)
        private set
    var type by mutableStateOf(ActivityType.ATTENDANCE)
        private set
    var title by mutableStateOf("")
    var perPersonYuan by mutableStateOf("")
    var splitTotalYuan by mutableStateOf("")
    var splitRows by mutableStateOf(emptyList<SplitRowUi>())
    var deadline by mutableStateOf<Long?>(null)
    var note by mutableStateOf("")

    private val _scope = MutableStateFlow(Scope())
    val scope: StateFlow<Scope> = _scope
    val groups: StateFlow<List<SubGroupWithMembers>> =
        subGroupRepository.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        // Keeps the split rows in line with the scope's active members (kept rows keep their edits).
        viewModelScope.launch {
            // Members and groups serve only as triggers: the lambda keeps just the scope, but a
            // change to either list still reruns the lookup. collectLatest cancels a lookup still
            // running when newer input arrives.
            combine(memberRepository.observeAll(), groups, _scope) { _, _, s -> s }.collectLatest { s ->
                splitRows = syncSplitRows(splitRows, pairs(scopeMembers(s)))
            }
        }
    }

    fun pickType(value: ActivityType) {
        type = value
        step = Step.SCOPE
    }

    fun next() {
        // On DETAILS, ordinal 2, index 3 is out of range, so getOrElse leaves step on DETAILS.
        step = Step.entries.getOrElse(step.ordinal + 1) { step }
    }

    /** Goes one step back; false when already on the first step. */
    fun back(): Boolean {
        if (step == Step.TYPE) return false
        step = Step.entries[step.ordinal - 1]
        return true
    }

    fun setScopeType(value: ScopeType) {
        // Chosen group ids are kept when switching to CLASS, so switching back to GROUP restores
        // the selection.
        _scope.value = _scope.value.copy(type = value)
    }

    fun toggleGroup(id: Long) {
        val ids = _scope.value.groupIds
        _scope.value = _scope.value.copy(groupIds = if (id in ids) ids - id else ids + id)
    }

    /** Validates the input, snapshots the scope's members and returns the new activity's id. */
    suspend fun create(): Long {
        fun fail(@StringRes id: Int): Nothing = throw IllegalArgumentException(appStrings.get(id))
        val name = title.trim()
        // Checks run in this order and the first failure decides the message: title, the amount
        // for the type, any active member, a group chosen, members in scope, one included split
        // row.
        if (name.isEmpty()) fail(R.string.err_title_required)
        val perPerson = if (type == ActivityType.PAYMENT) {
            // Unparsable text, which yields null, and zero or negative amounts all fail.
            Money.parseYuanToFen(perPersonYuan)?.takeIf { it > 0 } ?: fail(R.string.err_invalid_per_person)
        } else null
        val total = if (type == ActivityType.SPLIT) {
            Money.parseYuanToFen(splitTotalYuan)?.takeIf { it > 0 } ?: fail(R.string.err_invalid_split_total)
        } else null
        // Counts every member, not just the scope, so a class with no active members gets its own
        // message.
        if (memberRepository.getAll().none { !it.archived }) fail(R.string.wizard_add_members_first)
        val s = _scope.value
        if (s.type == ScopeType.GROUP && s.groupIds.isEmpty()) fail(R.string.wizard_group_empty_scope)
        val members = scopeMembers(s)
        if (members.isEmpty()) fail(R.string.err_no_scope_members)
        val shares = if (type == ActivityType.SPLIT) {
            // Rows are synced again against the same members passed to the repository, since the
            // collector in init updates splitRows asynchronously and may lag the current scope.
            val rows = syncSplitRows(splitRows, pairs(members))
            if (rows.none { it.included }) fail(R.string.err_split_need_one)
            rows.map { it.toShare() }
        } else null
        // groupIds is stored sorted and comma-joined, so {7, 3} becomes "3,7"; a class-wide scope
        // stores an empty string, and a blank note is stored as null.
        return activityRepository.create(
            ActivityEntity(
                title = name,
                type = type,
                scopeType = s.type,
                groupIds = if (s.type == ScopeType.GROUP) s.groupIds.sorted().joinToString(",") else "",
                perPersonAmount = perPerson,
                totalAmount = total,
                deadline = deadline,
                note = note.trim().ifEmpty { null },
            ),
            members,
            shares,
        )
    }

    private suspend fun scopeMembers(s: Scope): List<Member> =
        activityRepository.scopeMembers(s.type, s.groupIds.toList())

    private fun pairs(members: List<Member>) = members.map { it.id to (it.name to it.studentNo) }
}
