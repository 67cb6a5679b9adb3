package com.zalmenix.app

import android.app.Application
import com.zalmenix.app.di.AppContainer
import com.zalmenix.app.widget.UnfinishedWidgetUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassRecordApp : Application() {
    lateinit var container: AppContainer

    /** Lives as long as the process; runs the widget observer and the widget's refreshes. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // The widget observer registers once the database is open; observers that register while it
        // is still opening were seen to miss later changes.
        appScope.launch {
            withContext(Dispatchers.IO) { container.database.openHelper.writableDatabase }
            UnfinishedWidgetUpdater.observe(this@ClassRecordApp, appScope, container.activityRepository, container.appStrings)
        }
    }
}
