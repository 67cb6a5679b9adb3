/*
 * Robolectric test that starts MainActivity on a fresh install, checks that the onboarding title
 * shows and saves a PNG of the whole window for viewing.
 */
package com.zalmenix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Draws the first screen a new user sees into target/first-screen.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreen() {
        // Waiting for idle lets the first composition settle before anything is checked or drawn.
        rule.waitForIdle()
        rule.onNodeWithText(rule.activity.getString(R.string.onboarding_title)).assertIsDisplayed()
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's size, so it covers the whole window, including system
        // bars drawn into it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        // The relative path resolves against the test's working directory; PNG is lossless, so the
        // quality of 100 has no effect.
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
