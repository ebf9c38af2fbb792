package com.zalvono.pssd.ui.share_extension

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.common.BeeDriveDialogState
import com.zalvono.pssd.ui.common.BeeDriveMessageDialog

/**
 * Shows the dialog with only an OK button; confirming does nothing unless a callback is passed.
 */
@Composable
fun ConfirmDialog(
    dialogState: BeeDriveDialogState,
    onConfirm: () -> Unit = {}
) {
    BeeDriveMessageDialog(
        state = dialogState,
        positiveButton = stringResource(R.string.common_ok),
        onConfirm = onConfirm,
    )
}
