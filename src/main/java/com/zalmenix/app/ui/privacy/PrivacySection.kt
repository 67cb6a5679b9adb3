package com.zalmenix.app.ui.privacy

/** One part of the privacy policy; a blank title continues the section before it. */
data class PrivacySection(
    val title: String = "",
    val paragraphs: List<String>,
    val bullets: List<String> = emptyList(),
)
