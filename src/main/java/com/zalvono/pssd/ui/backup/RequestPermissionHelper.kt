/*
 * Checks read-storage permissions before a backup action and reports the outcome through a
 * callback, together with the reason the check was started. Each public request records a reason
 * and then takes one of three paths. If the app has only user-selected media access, it calls the
 * dedicated callback. If it already has full permission, it reports success right away. Otherwise
 * it asks the caller to request permissions from the system, and the caller later returns the
 * answer through handleResultForRequestPermissions.
 */
package com.zalvono.pssd.ui.backup

import android.content.Context
import com.zalvono.pssd.util.PermissionUtil

class RequestPermissionHelper(
    context: Context,
    private val callbackOnRequestSystemPermission: (permissions: Array<String>) -> Unit,
    private val onReadMediaVisualUserSelectedPermissionGranted: () -> Unit,
) {
    /**
     * Keeps the application context so the helper does not hold a shorter-lived context such as an
     * activity.
     */
    private val context = context.applicationContext
    private val permissions = PermissionUtil.readExternalStoragePermissions
    /**
     * Holds the reason across the system permission request, so the later result can be matched to
     * what started it.
     */
    private var reasonForRequestPermission: CheckBackupPermissionReason? = null
    private var onHandleResultForRequestPermissionsCallback: (
        permissionReason: CheckBackupPermissionReason?,
        isPermitted: Boolean,
    ) -> Unit = { _, _ -> }

    fun setOnHandleResultForRequestPermissionsCallback(callback: (permissionReason: CheckBackupPermissionReason?, isPermitted: Boolean) -> Unit) {
        onHandleResultForRequestPermissionsCallback = callback
    }

    fun requestDueToBack() {
        checkPermissions(permissions, CheckBackupPermissionReason.BtnDoneBack)
    }

    fun requestDueToSwitchOn() {
        checkPermissions(permissions, CheckBackupPermissionReason.SwitchOn)
    }

    private fun recordRequestReason(reason: CheckBackupPermissionReason) {
        reasonForRequestPermission = reason
    }

    private fun resetRequestReason() {
        reasonForRequestPermission = null
    }

    /**
     * The callback runs first, with the recorded reason, and the reason is cleared afterwards. A
     * second result with no new request therefore reports a null reason.
     */
    internal fun handleResultForRequestPermissions(isGranted: Boolean) {
        onHandleResultForRequestPermissionsCallback.invoke(reasonForRequestPermission, isGranted)
        resetRequestReason()
    }

    private fun triggerToRequestSystemPermission(permissions: Array<String>) {
        callbackOnRequestSystemPermission.invoke(permissions)
    }

    private fun checkPermissions(
        permissions: Array<String>,
        reason: CheckBackupPermissionReason,
    ) {
        val hasPermission = PermissionUtil.hasPermission(context, permissions)
        val hasReadMediaVisualUserSelectedPermission = PermissionUtil.hasReadMediaVisualUserSelectedPermission(context)
        // The reason is recorded before any branch, so both the immediate success path and a later
        // system result can see it.
        recordRequestReason(reason)

        // This check comes before hasPermission, so partial user-selected access takes its own
        // path. On this path the recorded reason is not cleared.
        if (!hasPermission && hasReadMediaVisualUserSelectedPermission) {
            onReadMediaVisualUserSelectedPermissionGranted.invoke()
            return
        }
        if (hasPermission) {
            handleResultForRequestPermissions(isGranted = true)
            return
        }
        triggerToRequestSystemPermission(permissions)
    }
}
