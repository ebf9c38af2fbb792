/*
 * Converts the view model's internal state into screen state. Only a ShowConfirmDialog action
 * gives a visible dialog, carrying its title and message; any other action gives a hidden dialog
 * with empty text. The loading flag passes through unchanged in both cases.
 */
package com.zalvono.pssd.ui.share_extension

import com.zalvono.pssd.ui.common.BeeDriveDialogState

internal data class ViewModelState(
    val isLoading: Boolean,
    val shareExtensionAction: ShareExtensionAction
) {
    fun toUiState(): ShareExtensionUiState =
        if (shareExtensionAction is ShareExtensionAction.ShowConfirmDialog) {
            ShareExtensionUiState(
                showProgress = isLoading,
                dialogState = BeeDriveDialogState(
                    show = true,
                    title = shareExtensionAction.title,
                    message = shareExtensionAction.message
                )
            )
        } else {
            ShareExtensionUiState(
                showProgress = isLoading,
                dialogState = BeeDriveDialogState(
                    show = false,
                    title = "",
                    message = ""
                )
            )
        }
}
