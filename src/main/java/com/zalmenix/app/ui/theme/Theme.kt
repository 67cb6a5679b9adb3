/*
 * Chooses light or dark from the saved ThemeMode and applies that one choice to both the Material
 * colour scheme and the app's extra colours, so the two never mix. The primary and secondary
 * values repeat the classScope and checklist tones in AppColors.
 */
package com.zalmenix.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import com.zalmenix.app.data.prefs.ThemeMode

/**
 * Only these roles are set; lightColorScheme fills every other role with its defaults.
 */
private val LightScheme = lightColorScheme(
    primary = Color(0xFF3949AB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE1F7),
    onPrimaryContainer = Color(0xFF151E57),
    secondary = Color(0xFF00796B),
    secondaryContainer = Color(0xFFCCEDE8),
    onSecondaryContainer = Color(0xFF00332D),
)

private val DarkScheme = darkColorScheme(
    primary = Color(0xFFA9B4F2),
    onPrimary = Color(0xFF151E57),
    primaryContainer = Color(0xFF2A3475),
    onPrimaryContainer = Color(0xFFDDE1F7),
    secondary = Color(0xFF7FD6C8),
    secondaryContainer = Color(0xFF0D4A42),
    onSecondaryContainer = Color(0xFFCCEDE8),
)

/** Material theme plus [appColors]; SYSTEM follows the system's dark setting. */
@Composable
fun ClassRecordTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    // The when covers each ThemeMode, so adding a mode makes this fail to compile until it is
    // handled here.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // The extra colours are provided outside MaterialTheme, so content inside sees both sets with
    // the same dark choice.
    CompositionLocalProvider(LocalAppColors provides if (dark) DarkAppColors else LightAppColors) {
        MaterialTheme(colorScheme = if (dark) DarkScheme else LightScheme, content = content)
    }
}
