/*
 * Builds each screen's view model on request from ViewModelProvider and wires it to the shared
 * repositories and services held by the AppContainer. The create method walks a when chain in
 * order. It picks the first branch whose view model type can be assigned to the requested class
 * and constructs that view model with the dependencies its screen needs. The optional memberId,
 * groupId and activityId given at construction go only to the edit and detail view models that
 * take them, and the other branches ignore them. A request for any type without a branch ends in
 * IllegalArgumentException.
 */
package com.zalmenix.app.di

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.zalmenix.app.data.AttachmentStore
import com.zalmenix.app.data.backup.BackupRepository
import com.zalmenix.app.data.demo.DemoDataSeeder
import com.zalmenix.app.data.prefs.UserPrefs
import com.zalmenix.app.data.repo.ActivityRepository
import com.zalmenix.app.data.repo.ClassRepository
import com.zalmenix.app.data.repo.LedgerRepository
import com.zalmenix.app.data.repo.MemberRepository
import com.zalmenix.app.data.repo.SubGroupRepository
import com.zalmenix.app.i18n.AppStrings
import com.zalmenix.app.ui.activities.ActivityDetailViewModel
import com.zalmenix.app.ui.activities.ActivityWizardViewModel
import com.zalmenix.app.ui.classprofile.ClassEditViewModel
import com.zalmenix.app.ui.home.HomeViewModel
import com.zalmenix.app.ui.ledger.LedgerViewModel
import com.zalmenix.app.ui.members.MemberEditViewModel
import com.zalmenix.app.ui.members.MembersViewModel
import com.zalmenix.app.ui.onboarding.OnboardingViewModel
import com.zalmenix.app.ui.settings.SettingsViewModel
import com.zalmenix.app.ui.subgroups.SubGroupEditViewModel
import com.zalmenix.app.ui.subgroups.SubGroupsViewModel

/**
 * The container and the ids live as long as the factory, so ActivityDetailViewModel can only be
 * built by a factory made with an activityId, while the null defaults suit screens that take no
 * id.
 */
class AppViewModelFactory(
    private val container: AppContainer,
    private val memberId: Long? = null,
    private val groupId: Long? = null,
    private val activityId: Long? = null,
) : ViewModelProvider.Factory {
    /**
     * The unchecked cast at the end holds because each branch builds the class its test matched,
     * which is assignable to T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branches are tried top to bottom and the first match wins, so a requested supertype
        // shared by several view models, such as ViewModel itself, would yield HomeViewModel.
        return when {
            modelClass.isAssignableFrom(HomeViewModel::class.java) -> {
                HomeViewModel(
                    classRepository = container.classRepository,
                    memberRepository = container.memberRepository,
                    subGroupRepository = container.subGroupRepository,
                    activityRepository = container.activityRepository,
                    ledgerRepository = container.ledgerRepository,
                )
            }
            modelClass.isAssignableFrom(OnboardingViewModel::class.java) -> {
                // No other branch here receives demoDataSeeder.
                OnboardingViewModel(
                    classRepository = container.classRepository,
                    memberRepository = container.memberRepository,
                    subGroupRepository = container.subGroupRepository,
                    demoDataSeeder = container.demoDataSeeder,
                    userPrefs = container.userPrefs,
                )
            }
            modelClass.isAssignableFrom(ClassEditViewModel::class.java) -> {
                ClassEditViewModel(container.classRepository)
            }
            modelClass.isAssignableFrom(MembersViewModel::class.java) -> {
                MembersViewModel(container.memberRepository, container.userPrefs, container.appStrings)
            }
            modelClass.isAssignableFrom(MemberEditViewModel::class.java) -> {
                // memberId is passed through even when null, and this factory does not check it,
                // unlike activityId below.
                MemberEditViewModel(container.memberRepository, memberId)
            }
            modelClass.isAssignableFrom(SubGroupsViewModel::class.java) -> {
                SubGroupsViewModel(container.subGroupRepository)
            }
            modelClass.isAssignableFrom(SubGroupEditViewModel::class.java) -> {
                // groupId is likewise passed as given, null included.
                SubGroupEditViewModel(
                    subGroupRepository = container.subGroupRepository,
                    memberRepository = container.memberRepository,
                    groupId = groupId,
                )
            }
            modelClass.isAssignableFrom(ActivityWizardViewModel::class.java) -> {
                ActivityWizardViewModel(
                    memberRepository = container.memberRepository,
                    subGroupRepository = container.subGroupRepository,
                    activityRepository = container.activityRepository,
                    appStrings = container.appStrings,
                )
            }
            modelClass.isAssignableFrom(ActivityDetailViewModel::class.java) -> {
                // requireNotNull throws IllegalArgumentException during create when the factory
                // was built without an activityId, so the view model is never constructed.
                ActivityDetailViewModel(
                    activityRepository = container.activityRepository,
                    ledgerRepository = container.ledgerRepository,
                    attachmentStore = container.attachmentStore,
                    userPrefs = container.userPrefs,
                    appContext = container.appContext,
                    appStrings = container.appStrings,
                    activityId = requireNotNull(activityId),
                )
            }
            modelClass.isAssignableFrom(LedgerViewModel::class.java) -> {
                LedgerViewModel(container.ledgerRepository, container.appStrings)
            }
            modelClass.isAssignableFrom(SettingsViewModel::class.java) -> {
                // Settings gets the widest set of dependencies, including the backup repository,
                // which no other branch here receives.
                SettingsViewModel(
                    appContext = container.appContext,
                    backupRepository = container.backupRepository,
                    memberRepository = container.memberRepository,
                    activityRepository = container.activityRepository,
                    ledgerRepository = container.ledgerRepository,
                    userPrefs = container.userPrefs,
                    appStrings = container.appStrings,
                )
            }
            else -> throw IllegalArgumentException("Unknown ViewModel ${modelClass.name}")
        } as T
    }
}
