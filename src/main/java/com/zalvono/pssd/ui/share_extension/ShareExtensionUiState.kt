/*
 * Holds what the share screen draws: a progress flag and dialog contents.
 */
package com.zalvono.pssd.ui.share_extension

import com.zalvono.pssd.ui.common.BeeDriveDialogState

data class ShareExtensionUiState(
    val showProgress: Boolean,
    val dialogState: BeeDriveDialogState,
)
