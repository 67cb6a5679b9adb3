package com.zalmenix.app.ui.members

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalmenix.app.R
import com.zalmenix.app.data.MemberSort
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.prefs.UserPrefs
import com.zalmenix.app.data.repo.ImportPlan
import com.zalmenix.app.data.repo.MemberRepository
import com.zalmenix.app.i18n.AppStrings
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MembersViewModel(
    private val memberRepository: MemberRepository,
    userPrefs: UserPrefs,
    private val appStrings: AppStrings,
) : ViewModel() {
    /** All members (active and archived), in the roster order chosen in settings. */
    val members: StateFlow<List<Member>> =
        combine(memberRepository.observeAll(), userPrefs.sortByStudentNo) { list, byNo -> MemberSort.members(list, byNo) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The import dialog's pasted lines, one member a line. */
    var importText by mutableStateOf("")

    /** Live preview of [importText]; null while it is blank. */
    val importPlan: StateFlow<ImportPlan?> = snapshotFlow { importText }
        .map { if (it.isBlank()) null else memberRepository.previewImport(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Applies the pasted lines and returns the report for the snackbar; throws on failure. */
    suspend fun confirmImport(raw: String): String {
        val result = memberRepository.applyImport(memberRepository.previewImport(raw))
        return when {
            result.added > 0 && result.restored > 0 -> appStrings.get(R.string.import_both, result.added, result.restored)
            result.added > 0 -> appStrings.get(R.string.import_added, result.added)
            result.restored > 0 -> appStrings.get(R.string.import_restored_only, result.restored)
            else -> appStrings.get(R.string.import_none)
        }
    }
}
