package com.zalvono.pssd.ui.backup

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.permission.PermissionRationaleHelper

/**
 * State of handling notification permission check for auto backup enabling
 * Asks for POST_NOTIFICATIONS permission on Android 13 and above
 * */
class BackupNotificationPermissionHelper(
    context: Context,
    private val callbackOnRequestSystemPermission: () -> Unit
) {
    internal val rationaleHelper =
        PermissionRationaleHelper(
            context,
            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
            R.drawable.img_notification,
            R.string.enable_notification_dialog_title,
            R.string.enable_notification_backup_dialog_desc,
        )

    internal val isReminderDialogShown: MutableState<Boolean> = mutableStateOf(false)

    private var onDoneCallback: () -> Unit = {}

    /**
     * Request POST_NOTIFICATIONS permission and run onDoneCallback
     * No permission request will be made if below Android 13
     * */
    fun requestThenRun(onDone: () -> Unit) {
        // Below Android 13 there is nothing to request, so onDone runs at once and any stored
        // onDoneCallback is left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onDone()
            return
        }
        // Stored rather than run; it runs later from a granted result or the reminder
        // confirmation.
        onDoneCallback = onDone
        rationaleHelper.request(callbackOnRequestSystemPermission)
    }

    /**
     * Process result of system permission request
     * If permission is granted, run onDoneCallback
     * Otherwise, show reminder dialog and run onDoneCallback when user confirms
     * */
    fun handleResultForRequestPermission(isGranted: Boolean) {
        if (isGranted) {
            runOnDoneCallback()
        } else {
            isReminderDialogShown.value = true
        }
    }

    internal fun onReminderConfirmClick() {
        isReminderDialogShown.value = false
        runOnDoneCallback()
    }

    private fun runOnDoneCallback() {
        // Cleared before invoking so each stored callback runs at most once, even if a grant
        // result and a reminder confirmation both arrive.
        val callback = onDoneCallback
        onDoneCallback = {}
        callback()
    }
}
