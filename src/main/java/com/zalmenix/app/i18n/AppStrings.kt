package com.zalmenix.app.i18n

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.StringRes
import com.zalmenix.app.data.prefs.UserPrefs
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

/** String lookup for non-Compose code, in the stored app language. */
class AppStrings(private val context: Context, private val userPrefs: UserPrefs) {
    /** The stored app language; texts built from these strings are built again when it changes. */
    val language: StateFlow<AppLanguage> get() = userPrefs.language

    private var cached: Pair<Locale, Resources>? = null

    private fun resources(): Resources {
        val locale = resolveAppLocale(userPrefs.language.value)
        cached?.let { if (it.first == locale) return it.second }
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        val res = context.createConfigurationContext(config).resources
        cached = locale to res
        return res
    }

    fun get(@StringRes id: Int, vararg args: Any): String =
        if (args.isEmpty()) resources().getString(id) else resources().getString(id, *args)
}
