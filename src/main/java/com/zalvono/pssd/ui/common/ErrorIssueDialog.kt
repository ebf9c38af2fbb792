/*
 * Maps the helper's title, message and open flag into a BeeDriveMessageDialog. Because
 * openStatus.value is read here, the dialog's visibility recomposes whenever the helper shows or
 * hides it. Clicks and dismissal go to the caller's lambdas.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.runtime.Composable

@Composable
fun ErrorIssueDialog(
    errorIssueDialogHelper: ErrorIssueBeeDriveMessageDialogHelper,
    onClickPositiveButton: () -> Unit,
    textButtonPositive: String? = null,
    onClickNegativeButton: () -> Unit,
    onDismissDialog: (() -> Unit)
) {

    BeeDriveMessageDialog(
        dialogState = BeeDriveDialogState(
            show = errorIssueDialogHelper.openStatus.value,
            title = errorIssueDialogHelper.title,
            message = errorIssueDialogHelper.message
        ),
        onConfirmClick = onClickPositiveButton,
        dismissBtnText = textButtonPositive,
        onDismissClick = onClickNegativeButton,
        onDismissRequest = onDismissDialog,
    )

}
