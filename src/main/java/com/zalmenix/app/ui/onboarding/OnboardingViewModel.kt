package com.zalmenix.app.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalmenix.app.data.demo.DemoDataSeeder
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.prefs.UserPrefs
import com.zalmenix.app.data.repo.ClassRepository
import com.zalmenix.app.data.repo.MemberRepository
import com.zalmenix.app.data.repo.SubGroupRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/** Step 0 class name, 1 roster, 2 group, 3 done; the inputs survive back(). */
data class OnboardingUiState(
    val step: Int = 0,
    val className: String = "",
    val memberName: String = "",
    val studentNo: String = "",
    val groupName: String = "",
    val selectedMemberIds: Set<Long> = emptySet(),
)

class OnboardingViewModel(
    private val classRepository: ClassRepository,
    private val memberRepository: MemberRepository,
    private val subGroupRepository: SubGroupRepository,
    private val demoDataSeeder: DemoDataSeeder,
    @Suppress("UNUSED_PARAMETER") userPrefs: UserPrefs,
) : ViewModel() {
    private val state = MutableStateFlow(OnboardingUiState())
    val ui: StateFlow<OnboardingUiState> = state.asStateFlow()

    val members: StateFlow<List<Member>> = memberRepository.observeAll()
        .map { list -> list.filter { !it.archived } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun update(transform: (OnboardingUiState) -> OnboardingUiState) = state.update(transform)

    fun back() = state.update { it.copy(step = (it.step - 1).coerceAtLeast(0)) }

    fun next() = state.update { it.copy(step = (it.step + 1).coerceAtMost(3)) }

    fun toggleMember(memberId: Long) = state.update {
        val ids = it.selectedMemberIds
        it.copy(selectedMemberIds = if (memberId in ids) ids - memberId else ids + memberId)
    }

    /** Saves a non-blank class name and moves to the roster; false for a blank name. */
    suspend fun saveClassName(): Boolean {
        val name = state.value.className
        if (name.isBlank()) return false
        classRepository.setName(name)
        state.update { it.copy(step = 1) }
        return true
    }

    /**
     * Adds the typed member (name must be non-blank) and clears the inputs. When the student
     * number is taken nothing is added and the holder's name is returned.
     */
    suspend fun addMember(): String? {
        val s = state.value
        val no = s.studentNo.trim()
        if (memberRepository.isStudentNoTaken(no)) {
            return memberRepository.getAll().firstOrNull { it.studentNo == no }?.name.orEmpty()
        }
        memberRepository.add(s.memberName, no)
        state.update { it.copy(memberName = "", studentNo = "") }
        return null
    }

    /** Creates the named group with the ticked active members; a blank name creates nothing. */
    suspend fun createGroup() {
        val s = state.value
        if (s.groupName.isBlank()) return
        val active = members.value.map { it.id }.toSet()
        subGroupRepository.create(s.groupName.trim(), s.selectedMemberIds intersect active)
    }

    /** Loads the sample class when there is no data yet; throws on failure. */
    suspend fun seedDemo() {
        demoDataSeeder.seedIfEmpty()
    }
}
