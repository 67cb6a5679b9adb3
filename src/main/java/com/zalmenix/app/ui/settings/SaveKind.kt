package com.zalmenix.app.ui.settings

/** The table a CSV export writes. */
enum class SaveKind { MEMBERS, LEDGER, ACTIVITIES }
