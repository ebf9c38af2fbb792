/*
 * Immutable snapshot of what the settings screen shows, with cache sizes already formatted as
 * text.
 */
package com.zalvono.pssd.ui.settings

data class SettingsUiState(
    val isUnpairVisible: Boolean = false,
    val isLogVisible: Boolean = false,
    val isAnalyticsOpened: Boolean = false,
    val isPhotosDisplayOriginalFormatChecked: Boolean = true,
    val cacheUsage: String = "",
    val cacheLimit: String = "",
)
