package com.zalmenix.app.ui.members

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.repo.MemberRepository
import kotlinx.coroutines.launch

/** Add (memberId == null) or edit one member. */
class MemberEditViewModel(
    private val memberRepository: MemberRepository,
    private val memberId: Long?,
) : ViewModel() {
    var name by mutableStateOf("")
    var studentNo by mutableStateOf("")
    var note by mutableStateOf("")
    var archived by mutableStateOf(false)
        private set
    /** Blank name was refused. */
    var nameError by mutableStateOf(false)
    /** Name of the member who already holds the student number, when it was refused. */
    var takenBy by mutableStateOf<String?>(null)
    private var original: Member? = null

    init {
        if (memberId != null) viewModelScope.launch {
            val m = memberRepository.get(memberId) ?: return@launch
            original = m
            name = m.name
            studentNo = m.studentNo.orEmpty()
            note = m.note.orEmpty()
            archived = m.archived
        }
    }

    fun toggleArchived() {
        val m = original ?: return
        viewModelScope.launch {
            memberRepository.setArchived(m.id, !archived)
            archived = !archived
        }
    }

    /** Saves, then [onSaved]; a blank name or a taken student number sets that field's error instead. */
    fun save(onSaved: () -> Unit) {
        viewModelScope.launch { if (store()) onSaved() }
    }

    private suspend fun store(): Boolean {
        val n = name.trim()
        val no = studentNo.trim()
        nameError = n.isEmpty()
        takenBy = if (no.isNotEmpty() && memberRepository.isStudentNoTaken(no, memberId)) {
            memberRepository.getAll().firstOrNull { it.id != memberId && it.studentNo?.trim() == no }?.name.orEmpty()
        } else null
        if (nameError || takenBy != null) return false
        val m = original
        if (memberId == null) memberRepository.add(n, no, note)
        else if (m != null) memberRepository.update(
            m.copy(name = n, studentNo = no.ifEmpty { null }, note = note.trim().ifEmpty { null }, archived = archived),
        )
        return true
    }
}
