/*
 * Compose UI for the notification-permission flow: it shows the rationale dialog driven by the
 * helper's rationale state, plus a reminder dialog whose visibility reads the helper's
 * isReminderDialogShown. It also offers a preview factory that builds a helper with a no-op
 * permission callback.
 */
@file:JvmName("BackupNotificationPermissionHelperKt")

package com.zalvono.pssd.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.common.BeeDriveDialogState
import com.zalvono.pssd.ui.common.BeeDriveMessageDialog
import com.zalvono.pssd.ui.permission.PermissionRationaleDialog

@Composable
fun BackupNotificationPermissionDialogs(helper: BackupNotificationPermissionHelper) {
    PermissionRationaleDialog(helper = helper.rationaleHelper)

    // Confirming and dismissing both call onReminderConfirmClick, so the pending done-callback
    // still runs once the reminder closes, whichever way the user leaves it.
    BeeDriveMessageDialog(
        dialogState = BeeDriveDialogState(
            show = helper.isReminderDialogShown.value,
            title = stringResource(R.string.enable_notification_reminder_dialog_title),
            message = stringResource(R.string.enable_notification_reminder_dialog_desc)
        ),
        confirmBtnText = stringResource(R.string.common_ok),
        onConfirmClick = { helper.onReminderConfirmClick() },
        onDismissRequest = { helper.onReminderConfirmClick() },
    )
}

@Composable
fun rememberPreviewBackupNotificationPermissionHelper(): BackupNotificationPermissionHelper {
    val context = LocalContext.current
    return BackupNotificationPermissionHelper(context) {}
}
