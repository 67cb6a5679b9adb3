/*
 * Builds the app's shared objects once and wires every repository to the same database and string
 * lookup. Properties are initialized top to bottom, so each may only use those declared above it.
 * For example, BackupRepository needs the attachment store and the string lookup to exist first.
 */
package com.zalmenix.app.di

import android.content.Context
import com.zalmenix.app.data.AttachmentStore
import com.zalmenix.app.data.backup.BackupRepository
import com.zalmenix.app.data.db.AppDatabase
import com.zalmenix.app.data.demo.DemoDataSeeder
import com.zalmenix.app.data.prefs.UserPrefs
import com.zalmenix.app.data.repo.ActivityRepository
import com.zalmenix.app.data.repo.ClassRepository
import com.zalmenix.app.data.repo.LedgerRepository
import com.zalmenix.app.data.repo.MemberRepository
import com.zalmenix.app.data.repo.SubGroupRepository
import com.zalmenix.app.i18n.AppStrings

/** The app's single instances, built once by ClassRecordApp. */
class AppContainer(context: Context) {
    /**
     * Every object below is given this application context rather than the context passed in.
     */
    val appContext: Context = context.applicationContext
    val database: AppDatabase = AppDatabase.build(appContext)
    val userPrefs = UserPrefs(appContext)
    val appStrings = AppStrings(appContext, userPrefs)
    val classRepository = ClassRepository(database)
    val memberRepository = MemberRepository(database)
    val subGroupRepository = SubGroupRepository(database)
    val activityRepository = ActivityRepository(database, appStrings)
    val ledgerRepository = LedgerRepository(database)
    val attachmentStore = AttachmentStore(appContext)
    val backupRepository = BackupRepository(appContext, database, attachmentStore, appStrings)
    val demoDataSeeder = DemoDataSeeder(
        database, classRepository, memberRepository, subGroupRepository,
        activityRepository, ledgerRepository, appStrings,
    )
}
