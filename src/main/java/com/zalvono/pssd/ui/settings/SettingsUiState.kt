package com.zalvono.pssd.ui.settings

/**
 * Cache usage and limit are preformatted display strings, not byte counts.
 */
data class SettingsUiState(
    val isUnpairVisible: Boolean,
    val isLogVisible: Boolean,
    val isAnalyticsOpened: Boolean,
    val isPhotosDisplayOriginalFormatChecked: Boolean,
    val cacheUsage: String,
    val cacheLimit: String,
)
