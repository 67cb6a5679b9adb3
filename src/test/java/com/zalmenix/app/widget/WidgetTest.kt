/*
 * Verifies the home-screen widget for unfinished activities through Robolectric's AppWidgetManager
 * shadow, with no activity launched. Data changes go through the app container, and the test polls
 * until the widget's count, caption and detail text views show the expected values. Each poll
 * drains the main looper, compares the texts, then sleeps 25 ms, for up to 200 rounds before
 * failing with the texts last seen.
 */
package com.zalmenix.app.widget

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.MainActivity
import com.zalmenix.app.R
import com.zalmenix.app.data.entity.ActivityEntity
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.MemberStatus
import com.zalmenix.app.data.entity.ScopeType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetTest {
    private val app: ClassRecordApp = ApplicationProvider.getApplicationContext()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun texts(widgetId: Int): List<String> {
        val view = widgets.getViewFor(widgetId)
        // The order is count, caption, detail, and every expected list uses this order.
        return listOf(R.id.widget_count, R.id.widget_caption, R.id.widget_detail)
            .map { view.findViewById<TextView>(it)!!.text.toString() }
    }

    private fun waitForTexts(widgetId: Int, expected: List<String>) {
        repeat(200) {
            // Runs the updates posted on the main looper, so the widget is redrawn before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            if (texts(widgetId) == expected) return
            Thread.sleep(25)
        }
        fail("widget shows ${texts(widgetId)}, expected $expected")
    }

    @Test
    fun widgetShowsUnfinishedAndRedrawsOnChange() {
        val widgetId = widgets.createWidget(UnfinishedWidgetProvider::class.java, R.layout.widget_unfinished)
        // The empty state shows a count of 0 with the no-active and tap-to-open texts.
        waitForTexts(widgetId, listOf("0", app.getString(R.string.widget_no_active), app.getString(R.string.widget_tap_open)))

        val c = app.container
        val (activityId, ann) = runBlocking {
            c.memberRepository.add("Ann")
            c.memberRepository.add("Bob")
            val members = c.memberRepository.getAll()
            val entity = ActivityEntity(title = "Trip fee", type = ActivityType.CHECKLIST, scopeType = ScopeType.CLASS)
            // create returns the activity id, which is paired with Ann's member row for the status
            // change below.
            c.activityRepository.create(entity, members) to members.first { it.name == "Ann" }
        }
        val scope = app.getString(R.string.scope_whole_class)
        // Two members and none done gives a count of 2 and the detail "scope · 0/2".
        waitForTexts(widgetId, listOf("2", "Trip fee", "$scope · 0/2"))

        runBlocking { c.activityRepository.setStatus(activityId, ann.id, MemberStatus.PAID) }
        // Once Ann has paid, the count drops to 1 and the detail reads 1/2.
        waitForTexts(widgetId, listOf("1", "Trip fee", "$scope · 1/2"))

        runBlocking { c.activityRepository.setArchived(activityId, true) }
        // Archiving the activity takes the widget back to its empty state.
        waitForTexts(widgetId, listOf("0", app.getString(R.string.widget_no_active), app.getString(R.string.widget_tap_open)))

        // Tapping the widget root must start MainActivity.
        widgets.getViewFor(widgetId).findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}
