/*
 * Lists language choices, and stored names parse back, with unknown or null becoming SYSTEM.
 */
package com.zalmenix.app.i18n

enum class AppLanguage {
    SYSTEM,
    ZH,
    EN;

    companion object {
        fun fromStorage(value: String?): AppLanguage {
            return entries.firstOrNull { it.name == value } ?: SYSTEM
        }
    }
}
