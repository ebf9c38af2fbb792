/*
 * Holds the cellular-network switch flag and the progress bar visibility for settings.
 */
package com.zalvono.pssd.ui.backup

data class BackupSettingUiState(
    val switchUseCellularNetworkOn: Boolean,
    val isProgressBarVisible: Boolean = false,
)
