package com.zalvono.pssd.ui.common

import androidx.compose.runtime.Composable

@Composable
fun ErrorIssueDialog(
    errorIssueDialogState: ErrorIssueBeeDriveMessageDialogHelper,
    onPositiveButtonClick: () -> Unit,
    neutralButtonName: String? = null,
    onNegativeButtonClick: () -> Unit,
    onDismissRequest: (() -> Unit)
) {

    // Reading openStatus.value here subscribes to it. Title and message are plain vars and only
    // show up on the next recomposition.
    BeeDriveMessageDialog(
        dialogState = BeeDriveDialogState(
            show = errorIssueDialogState.openStatus.value,
            title = errorIssueDialogState.title,
            message = errorIssueDialogState.message
        ),
        onConfirmClick = onPositiveButtonClick,
        dismissBtnText = neutralButtonName,
        onDismissClick = onNegativeButtonClick,
        onDismissRequest = onDismissRequest,
    )

}
