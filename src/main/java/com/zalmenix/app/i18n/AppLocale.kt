/*
 * Maps the chosen app language to a Locale and uses the device locale only in SYSTEM mode.
 */
package com.zalmenix.app.i18n

import java.util.Locale

/**
 * The default argument reads the JVM default at each call, so in SYSTEM mode a system locale of
 * en-GB gives en.
 */
fun resolveAppLocale(mode: AppLanguage, systemLocale: Locale = Locale.getDefault()): Locale {
    return when (mode) {
        AppLanguage.ZH -> Locale.forLanguageTag("zh")
        AppLanguage.EN -> Locale.forLanguageTag("en")
        AppLanguage.SYSTEM -> {
            // Any system language other than English falls back to Chinese
            if (systemLocale.language.startsWith("en")) {
                Locale.forLanguageTag("en")
            } else {
                Locale.forLanguageTag("zh")
            }
        }
    }
}
