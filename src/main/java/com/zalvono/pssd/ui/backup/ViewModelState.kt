/*
 * Holds the backup screen's view-model fields and turns them into a BackupUiState, together with a
 * UI action and the current backup state.
 */
package com.zalvono.pssd.ui.backup

import com.zalvono.pssd.lib.backup.BackupState

internal data class ViewModelState(
    val uiVersion: Long = 0,
    val useCellularNetwork: Boolean,
    val openFocusBackupNoticeDialogRequest: Boolean,
    val isLoading: Boolean,
    val isLoadingTimeOverOneSecond: Boolean,
) {
    /**
     * uiVersion is part of the data class equality check. forceUpdate therefore yields a state
     * that is not equal to the old one, even when every other field is the same.
     */
    private val nextUiVersion get() = uiVersion + 1

    fun toUiState(
        uiAction: UiAction,
        backupState: BackupState,
    ) = BackupUiState(
        uiVersion = uiVersion,
        setting = BackupSettingUiState(
            switchUseCellularNetworkOn = useCellularNetwork,
            isProgressBarVisible = isLoading,
        ),
        status = BackupStatusUiState(
            showFocusBackupNoticeDialogRequest = openFocusBackupNoticeDialogRequest,
            isProgressBarVisible = isLoading && isLoadingTimeOverOneSecond,
            isBackupStatusSectionVisible = backupState.isBackupProcessing(),
        ),
        uiAction = uiAction,
    )

    fun forceUpdate() = copy(uiVersion = nextUiVersion)

    companion object {
        val default = ViewModelState(
            useCellularNetwork = false,
            openFocusBackupNoticeDialogRequest = false,
            isLoading = false,
            isLoadingTimeOverOneSecond = false,
        )
    }
}
