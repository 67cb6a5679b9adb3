/*
 * Turns the roll-call pane into an invokable item that shows the row at safeRollIndex and maps the
 * pane's buttons to attendance writes or index moves. Attendance writes are launched in the given
 * scope, while paging writes to the shared rollIndex at once and exit clears rollCall.
 */
package com.zalmenix.app.ui.activities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zalmenix.app.data.entity.MemberStatus
import com.zalmenix.app.data.repo.ActivityMemberRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ========== 点名视图 ==========
internal class RollCallItem(
    private val rollList: List<ActivityMemberRow>,
    private val safeRollIndex: Int,
    private val scope: CoroutineScope,
    private val vm: ActivityDetailViewModel,
    private val rollIndex: MutableState<Int>,
    private val rollCall: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // getOrNull yields null for an empty list or an out-of-range index; the pane then gets no
        // row and every status button does nothing.
        val row = rollList.getOrNull(safeRollIndex)
        RollCallPane(
            current = safeRollIndex,
            total = rollList.size,
            row = row,
            onPaid = {
                if (row != null) scope.launch { vm.setAttendance(row, MemberStatus.PAID) }
            },
            onUnpaid = {
                if (row != null) {
                    scope.launch { vm.setAttendance(row, MemberStatus.PENDING) }
                    // Only unpaid advances, and it does so without waiting for the launched write.
                    // With 5 rows, index 4 stays at 4.
                    rollIndex.value = (rollIndex.value + 1).coerceAtMost((rollList.size - 1).coerceAtLeast(0))
                }
            },
            onExcused = {
                if (row != null) scope.launch { vm.setAttendance(row, MemberStatus.EXCUSED) }
            },
            onPrev = { rollIndex.value = (rollIndex.value - 1).coerceAtLeast(0) },
            onNext = {
                rollIndex.value = (rollIndex.value + 1).coerceAtMost((rollList.size - 1).coerceAtLeast(0))
            },
            onExit = { rollCall.value = false },
        )
    }
}
