/*
 * Holds raw settings values and converts them into the display-ready SettingsUiState, merging in
 * the connection, cache limit and photo-format flags the caller passes.
 */
package com.zalvono.pssd.ui.settings

import com.zalvono.pssd.R
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.util.Utils

internal data class ViewModelState(
    val isLogSettingEnabled: Boolean,
    val isAnalyticsEnable: Boolean,
    val cacheUsage: Long,
) {
    fun toUiState(
        hasConnection: Boolean,
        cacheLimit: Long,
        mergePhotoEnable: Boolean,
        resourceRepository: ResourceRepository,
    ) = SettingsUiState(
        isUnpairVisible = hasConnection,
        isLogVisible = isLogSettingEnabled,
        isAnalyticsOpened = isAnalyticsEnable,
        isPhotosDisplayOriginalFormatChecked = mergePhotoEnable,
        cacheUsage = Utils.getFileSizeStringByBytes(cacheUsage),
        cacheLimit = if (cacheLimit == Long.MAX_VALUE) {
            resourceRepository.getString(R.string.cache_management_unlimited)
        } else {
            Utils.getFileSizeStringByBytes(cacheLimit, true)
        }
    )
}
