/*
 * Home-screen widget provider that refreshes its widgets from the database off the main thread and
 * keeps the broadcast alive until that refresh ends.
 */
package com.zalmenix.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.zalmenix.app.ClassRecordApp
import kotlinx.coroutines.launch

class UnfinishedWidgetProvider : AppWidgetProvider() {
    /**
     * appWidgetIds is not used; the refresh works from the context alone.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync() is null when onUpdate is called outside a broadcast.
        val pending: PendingResult? = goAsync()
        (context.applicationContext as ClassRecordApp).appScope.launch {
            // finally calls finish even when the refresh throws, so the broadcast is always
            // released.
            try {
                UnfinishedWidgetUpdater.refreshFromDb(context)
            } finally {
                pending?.finish()
            }
        }
    }
}
