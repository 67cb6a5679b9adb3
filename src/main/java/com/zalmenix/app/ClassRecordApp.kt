package com.zalmenix.app

import android.app.Application
import com.zalmenix.app.di.AppContainer
import com.zalmenix.app.widget.UnfinishedWidgetUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ClassRecordApp : Application() {
    lateinit var container: AppContainer

    /** Lives as long as the process; runs the widget observer and the widget's refreshes. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        UnfinishedWidgetUpdater.observe(this, appScope, container.activityRepository, container.appStrings)
    }
}
