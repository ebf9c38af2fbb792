/*
 * Holds the view model's screen state and converts it into AppUiState. The download cache state
 * becomes the dialog state the UI shows, and the checkbox flag is passed in by the caller rather
 * than stored here.
 */
package com.zalvono.pssd.ui.base

import com.zalvono.pssd.ui.files.DownloadCacheDialogState
import com.zalvono.pssd.ui.files.DownloadCacheState
import com.zalvono.pssd.ui.files.UiAction

internal data class ViewModelState(
    val isSnackbarVisible: Boolean,
    val snackbarHeight: Int,

    val downloadCacheState: DownloadCacheState,

    val actionList: List<UiAction>
) {
    fun toUiState(isNotificationDialogDontShowAgainCheckboxChecked: Boolean) = AppUiState(
        isSnackbarVisible = isSnackbarVisible,
        snackbarHeight = snackbarHeight,
        downloadCacheDialogState = downloadCacheState.toDownloadCacheDialogState(),
        actionList = actionList,
        isNotificationDialogDontShowAgainCheckboxChecked = isNotificationDialogDontShowAgainCheckboxChecked
    )

    private fun DownloadCacheState.toDownloadCacheDialogState() = when (this) {
        is DownloadCacheState.None -> DownloadCacheDialogState.Dismissed
        is DownloadCacheState.Cache.Preparing -> DownloadCacheDialogState.Shown.Preparing(file)
        is DownloadCacheState.Cache.Downloading -> {
            // Fraction of bytes already received; for example, 512 done of 2048 gives 0.25.
            val progress = bytesDoneLength.toFloat() / contentLength
            DownloadCacheDialogState.Shown.Downloading(file, progress)
        }
        is DownloadCacheState.Cache.Finished.Success -> DownloadCacheDialogState.Shown.Dismissing(file)
        is DownloadCacheState.Cache.Finished.Failure -> {
            // A failed download closes the dialog right away, the same as None, while a successful
            // one goes through Dismissing and keeps its file.
            DownloadCacheDialogState.Dismissed
        }
    }
}
