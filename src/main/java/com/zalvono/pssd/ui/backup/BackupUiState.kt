/*
 * Groups settings, status and action state. The private uiVersion still counts in equality.
 */
package com.zalvono.pssd.ui.backup

data class BackupUiState(
    private val uiVersion: Long = 0,
    val setting: BackupSettingUiState,
    val status: BackupStatusUiState,
    val uiAction: UiAction,
)
