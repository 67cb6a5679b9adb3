/*
 * Loads a sub-group, or none for a new one, into Compose state that the edit screen reads and
 * writes. The load runs once, in init, on viewModelScope. save then writes the trimmed name and
 * the ticked member ids through SubGroupRepository.
 */
package com.zalmenix.app.ui.subgroups

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.repo.MemberRepository
import com.zalmenix.app.data.repo.SubGroupRepository
import kotlinx.coroutines.launch

/** Create (groupId == null) or edit a sub-group: its name and ticked members. */
class SubGroupEditViewModel(
    private val subGroupRepository: SubGroupRepository,
    private val memberRepository: MemberRepository,
    private val groupId: Long?,
) : ViewModel() {
    var name by mutableStateOf("")
    var nameError by mutableStateOf(false)
    /** Active members, plus archived ones that are still in the group. */
    var members by mutableStateOf(emptyList<Member>())
        private set
    var selected by mutableStateOf(emptySet<Long>())
        private set

    /**
     * The member list is filtered after selected is set, because archived members stay visible
     * only when the group already holds them. The list is not recomputed later, so an archived
     * member unticked here stays on screen until the screen is opened again.
     */
    init {
        viewModelScope.launch {
            val group = groupId?.let { subGroupRepository.get(it) }
            name = group?.group?.name.orEmpty()
            selected = group?.members?.map { it.id }?.toSet().orEmpty()
            members = memberRepository.getAll().filter { !it.archived || it.id in selected }
        }
    }

    fun toggleMember(member: Member) {
        // A new set is assigned each time, so the state sees the change. For example, with {1, 2},
        // toggling member 2 leaves {1}.
        selected = if (member.id in selected) selected - member.id else selected + member.id
    }

    /** Saves, then [onSaved]; a blank name sets nameError instead. */
    fun save(onSaved: () -> Unit) {
        // A blank name, including one of only spaces, sets the error and stops before any write.
        nameError = name.isBlank()
        if (nameError) return
        viewModelScope.launch {
            if (groupId == null) subGroupRepository.create(name.trim(), selected)
            else subGroupRepository.update(groupId, name.trim(), selected)
            // onSaved runs only after create or update returns; if the repository throws, it is
            // never called.
            onSaved()
        }
    }
}
