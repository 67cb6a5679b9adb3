/*
 * Extra colour roles that Material's scheme lacks, with one light and one dark set.
 * ClassRecordTheme provides one set through LocalAppColors, and code reads it as
 * MaterialTheme.appColors. Each AppTone carries a strong colour, a container colour and a colour
 * for content placed on that container, so the three should change together.
 */
package com.zalmenix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** A colour with its container and the colour for content on that container. */
@Immutable
data class AppTone(val color: Color, val container: Color, val onContainer: Color)

/** The app's colours beyond Material's scheme. */
@Immutable
data class AppColors(
    val success: Color,
    val warning: Color,
    val warningContainer: Color,
    val onWarning: Color,
    val attendance: AppTone,
    val payment: AppTone,
    val split: AppTone,
    val checklist: AppTone,
    val classScope: AppTone,
    val groupScope: AppTone,
    val ledgerShortcut: AppTone,
)

/**
 * In each tone the first colour is the strong one, the second the container and the third the
 * colour for content on that container.
 */
internal val LightAppColors = AppColors(
    success = Color(0xFF2E7D32),
    warning = Color(0xFFB26A00),
    warningContainer = Color(0xFFFFE0B2),
    onWarning = Color(0xFF4A2800),
    attendance = AppTone(Color(0xFF1565C0), Color(0xFFD6E4FF), Color(0xFF0A2A5C)),
    payment = AppTone(Color(0xFF2E7D32), Color(0xFFD4EDD5), Color(0xFF0F3312)),
    split = AppTone(Color(0xFF6A1B9A), Color(0xFFEBD9F5), Color(0xFF2E0A45)),
    checklist = AppTone(Color(0xFF00796B), Color(0xFFCCEDE8), Color(0xFF00332D)),
    classScope = AppTone(Color(0xFF3949AB), Color(0xFFDDE1F7), Color(0xFF151E57)),
    groupScope = AppTone(Color(0xFFAD5A00), Color(0xFFFFE3C7), Color(0xFF452300)),
    ledgerShortcut = AppTone(Color(0xFF00695C), Color(0xFFD0ECE6), Color(0xFF00302A)),
)

/**
 * Every field here has a counterpart in LightAppColors, so a new role must be added to both sets.
 */
internal val DarkAppColors = AppColors(
    success = Color(0xFF81C784),
    warning = Color(0xFFFFB74D),
    warningContainer = Color(0xFF5C3A00),
    onWarning = Color(0xFFFFE0B2),
    attendance = AppTone(Color(0xFF90B8FF), Color(0xFF1C3A6B), Color(0xFFD6E4FF)),
    payment = AppTone(Color(0xFF8FD694), Color(0xFF1F4A23), Color(0xFFD4EDD5)),
    split = AppTone(Color(0xFFD1A8EC), Color(0xFF4A2563), Color(0xFFEBD9F5)),
    checklist = AppTone(Color(0xFF7FD6C8), Color(0xFF0D4A42), Color(0xFFCCEDE8)),
    classScope = AppTone(Color(0xFFA9B4F2), Color(0xFF2A3475), Color(0xFFDDE1F7)),
    groupScope = AppTone(Color(0xFFFFB877), Color(0xFF5E3300), Color(0xFFFFE3C7)),
    ledgerShortcut = AppTone(Color(0xFF7CD3C4), Color(0xFF0F4A41), Color(0xFFD0ECE6)),
)

/**
 * Outside a ClassRecordTheme the light set is returned. Because this is a static local, changing
 * the provided set recomposes everything inside the provider instead of tracking which readers
 * used it.
 */
internal val LocalAppColors = staticCompositionLocalOf { LightAppColors }

/**
 * Declared as an extension on MaterialTheme, so call sites read MaterialTheme.appColors next to
 * colorScheme. ReadOnlyComposable marks the getter as a plain read of composition state.
 */
val MaterialTheme.appColors: AppColors
    @Composable @ReadOnlyComposable
    get() = LocalAppColors.current
