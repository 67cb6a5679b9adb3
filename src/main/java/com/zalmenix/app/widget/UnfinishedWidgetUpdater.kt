/*
 * Pushes the unfinished-activities snapshot into every placed instance of
 * UnfinishedWidgetProvider. Two entry points feed updateAll: observe collects the repository's
 * list flow for as long as the given scope lives, and refreshFromDb reads a one-off snapshot
 * through the application's container. updateAll looks up the widget ids and calls bind for each
 * one. bind rebuilds the whole layout and attaches a tap intent that opens MainActivity.
 */
package com.zalmenix.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.MainActivity
import com.zalmenix.app.R
import com.zalmenix.app.data.repo.ActivityRepository
import com.zalmenix.app.i18n.AppStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

object UnfinishedWidgetUpdater {
    fun observe(
        app: ClassRecordApp,
        scope: CoroutineScope,
        repository: ActivityRepository,
        @Suppress("UNUSED_PARAMETER") strings: AppStrings,
    ) {
        scope.launch {
            // distinctUntilChanged drops an emission equal to the previous list, so an unchanged
            // list does not redraw every widget.
            repository.observeList()
                .distinctUntilChanged()
                .collect { items ->
                    updateAll(app, UnfinishedWidgetSnapshot.from(app, items))
                }
        }
    }

    suspend fun refreshFromDb(context: Context) {
        // The cast requires the application object to be ClassRecordApp, or it throws
        // ClassCastException.
        val app = context.applicationContext as ClassRecordApp
        val items = app.container.activityRepository.snapshotList()
        updateAll(context, UnfinishedWidgetSnapshot.from(app, items))
    }

    fun updateAll(
        context: Context,
        snapshot: UnfinishedWidgetSnapshot,
    ) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, UnfinishedWidgetProvider::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
        // With no placed widgets there is nothing to draw.
        if (widgetIds.isEmpty()) return

        widgetIds.forEach { appWidgetId ->
            bind(context, appWidgetManager, appWidgetId, snapshot)
        }
    }

    fun bind(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        snapshot: UnfinishedWidgetSnapshot,
    ) {
        // Every view is set on a fresh RemoteViews, because updateAppWidget replaces the previous
        // layout rather than merging into it.
        val views = RemoteViews(context.packageName, R.layout.widget_unfinished)
        views.setTextViewText(R.id.widget_label, context.getString(R.string.widget_unfinished))
        views.setTextViewText(R.id.widget_count, snapshot.count.toString())
        views.setTextViewText(R.id.widget_caption, snapshot.caption)
        views.setTextViewText(R.id.widget_detail, snapshot.detail)
        views.setOnClickPendingIntent(R.id.widget_root, openAppIntent(context))
        manager.updateAppWidget(appWidgetId, views)
    }

    private fun openAppIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking another. NEW_TASK is needed because the launch starts outside an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 gives all widgets one shared PendingIntent, which FLAG_UPDATE_CURRENT
        // refreshes in place.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
