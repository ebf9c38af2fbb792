/*
 * Holds the status of one runtime permission as Compose state, so composables that read status
 * recompose when it changes. The status is computed once at construction and again whenever
 * refreshPermissionStatus is called. Requests go through a launcher that must be attached from
 * outside before launchPermissionRequest runs; otherwise the request throws.
 */
package com.zalvono.pssd.ui.permission

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zalvono.pssd.util.PermissionStatus
import com.zalvono.pssd.util.checkPermission
import com.zalvono.pssd.util.shouldShowRationale

class MutablePermissionState(
    override val permission: String,
    private val context: Context,
    private val activity: Activity
) : PermissionState {

    /**
     * Runs after the constructor properties are set, so the initial check can use context and
     * activity.
     */
    private val statusState: MutableState<PermissionStatus> =
        mutableStateOf(getPermissionStatus())

    override val status: PermissionStatus
        get() = statusState.value

    fun setStatus(status: PermissionStatus) {
        this.statusState.value = status
    }

    /**
     * Null until attached; launching while it is null throws IllegalStateException.
     */
    internal var launcher: ActivityResultLauncher<String>? = null

    override fun launchPermissionRequest() {
        // Copied into a local, since the mutable property cannot be smart-cast after the null
        // check.
        val launcher = this.launcher
            ?: throw IllegalStateException("ActivityResultLauncher cannot be null")
        launcher.launch(permission)
    }

    internal fun refreshPermissionStatus() {
        setStatus(getPermissionStatus())
    }

    private fun getPermissionStatus(): PermissionStatus {
        return if (context.checkPermission(permission)) {
            PermissionStatus.Granted
        } else {
            // Denied records whether the activity reports that a rationale should be shown for
            // this permission.
            PermissionStatus.Denied(
                shouldShowRationale = activity.shouldShowRationale(permission)
            )
        }
    }
}
