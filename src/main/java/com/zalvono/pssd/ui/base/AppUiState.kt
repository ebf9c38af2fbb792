/*
 * Read-only snapshot of app-wide UI state: snackbar visibility and height, the download-cache
 * dialog, queued UI actions and the notification-dialog checkbox.
 */
package com.zalvono.pssd.ui.base

import com.zalvono.pssd.ui.files.DownloadCacheDialogState
import com.zalvono.pssd.ui.files.UiAction

data class AppUiState(
    val isSnackbarVisible: Boolean = false,
    val snackbarHeight: Int = 0,
    val downloadCacheDialogState: DownloadCacheDialogState = DownloadCacheDialogState.Dismissed,
    val actionList: List<UiAction> = emptyList(),
    val isNotificationDialogDontShowAgainCheckboxChecked: Boolean = false
)
