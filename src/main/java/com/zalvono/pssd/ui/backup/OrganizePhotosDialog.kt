/*
 * Thin wrapper over BeeDriveMessageDialog that passes OK as the confirm action and Cancel as the
 * dismiss action with the shared cancel label, and hands the caller's dialogState straight
 * through.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zalvono.pssd.R
import com.zalvono.pssd.ui.common.BeeDriveDialogState
import com.zalvono.pssd.ui.common.BeeDriveMessageDialog

@Composable
fun OrganizePhotosDialog(
    dialogState: BeeDriveDialogState,
    onOKClicked: () -> Unit,
    onCancelClicked: () -> Unit,
) {
    BeeDriveMessageDialog(
        dialogState = dialogState,
        onConfirmClick = onOKClicked,
        onDismissClick = onCancelClicked,
        dismissBtnText = stringResource(R.string.common_cancel),
    )
}
