/*
 * Keeps four app settings in private SharedPreferences and mirrors each one in a StateFlow for the
 * UI to collect. Initial values are read once, when the object is constructed. Each setter queues
 * the write with apply() and then updates the flow, so collectors see the new value at once. Flows
 * are per instance, so another UserPrefs instance does not see changes made here until it is
 * recreated.
 */
package com.zalmenix.app.data.prefs

import android.content.Context
import com.zalmenix.app.i18n.AppLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stored by its enum name under KEY_THEME.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }

/** Settings kept in SharedPreferences "prefs"; each StateFlow is updated on set. */
class UserPrefs(context: Context) {
    private val sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    private val _language = MutableStateFlow(AppLanguage.fromStorage(sp.getString(KEY_LANGUAGE, null)))
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    /**
     * A missing or unrecognised stored name falls back to SYSTEM.
     */
    private val _themeMode = MutableStateFlow(
        ThemeMode.entries.firstOrNull { it.name == sp.getString(KEY_THEME, null) } ?: ThemeMode.SYSTEM,
    )
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    /**
     * Defaults to true when the preference has never been written.
     */
    private val _sortByStudentNo = MutableStateFlow(sp.getBoolean(KEY_SORT, true))
    val sortByStudentNo: StateFlow<Boolean> = _sortByStudentNo.asStateFlow()

    private val _onboardingDone = MutableStateFlow(sp.getBoolean(KEY_ONBOARDING, false))
    val onboardingDone: StateFlow<Boolean> = _onboardingDone.asStateFlow()

    fun setLanguage(value: AppLanguage) {
        // apply() writes to disk in the background, so the flow below updates without waiting for
        // the write.
        sp.edit().putString(KEY_LANGUAGE, value.name).apply()
        _language.value = value
    }

    fun setThemeMode(value: ThemeMode) {
        sp.edit().putString(KEY_THEME, value.name).apply()
        _themeMode.value = value
    }

    fun setSortByStudentNo(value: Boolean) {
        sp.edit().putBoolean(KEY_SORT, value).apply()
        _sortByStudentNo.value = value
    }

    /**
     * Only ever sets true, and no method here resets onboarding.
     */
    fun setOnboardingDone() {
        sp.edit().putBoolean(KEY_ONBOARDING, true).apply()
        _onboardingDone.value = true
    }

    private companion object {
        const val KEY_LANGUAGE = "language"
        const val KEY_THEME = "theme_mode"
        const val KEY_SORT = "sort_by_student_no"
        const val KEY_ONBOARDING = "onboarding_done"
    }
}
