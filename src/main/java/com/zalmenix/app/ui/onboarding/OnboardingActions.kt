package com.zalmenix.app.ui.onboarding

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.zalmenix.app.R
import kotlinx.coroutines.CancellationException

suspend fun submitClassName(vm: OnboardingViewModel, snack: SnackbarHostState, context: Context) {
    if (!vm.saveClassName()) snack.showSnackbar(context.getString(R.string.err_class_name_required))
}

/** Skip from the first step: loads the sample data when there is none, then finishes onboarding. */
suspend fun exitOnboarding(
    vm: OnboardingViewModel,
    onFinished: (Boolean) -> Unit,
    snack: SnackbarHostState,
    context: Context,
) {
    try {
        vm.seedDemo()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        snack.showSnackbar(context.getString(R.string.demo_seed_failed))
    }
    onFinished(true)
}

suspend fun addMember(vm: OnboardingViewModel, snack: SnackbarHostState, context: Context) {
    val s = vm.ui.value
    if (s.memberName.isBlank()) {
        snack.showSnackbar(context.getString(R.string.err_member_name_required))
        return
    }
    val holder = vm.addMember() ?: return
    snack.showSnackbar(context.getString(R.string.roster_student_taken, s.studentNo.trim(), holder))
}

suspend fun warnNoMembers(snack: SnackbarHostState, context: Context) {
    snack.showSnackbar(context.getString(R.string.err_at_least_one_member))
}

/** A blank name skips; otherwise the group is created before the done step. */
suspend fun createGroup(vm: OnboardingViewModel, snack: SnackbarHostState, context: Context) {
    try {
        vm.createGroup()
        vm.next()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        snack.showSnackbar(context.getString(R.string.err_create_subgroup))
    }
}
