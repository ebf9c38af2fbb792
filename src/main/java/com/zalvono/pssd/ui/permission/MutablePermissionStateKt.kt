@file:JvmName("MutablePermissionStateKt")

package com.zalvono.pssd.ui.permission

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zalvono.pssd.util.PermissionStatus
import com.zalvono.pssd.util.PermissionLifecycleCheckerEffect
import com.zalvono.pssd.util.findActivity

/**
 * Creates a [PermissionState] and remembers it, to be used with
 * runtime permissions. Call [onPermissionResult] when permission request is finished.
 *
 * @param permission Name of the permission to request, for example "android.permission.CAMERA"
 * @param onPermissionResult Will be invoked when the permission is granted or rejected, providing
 * the current [permission][PermissionStatus] and whether the request was granted
 */
@Composable
fun rememberMutablePermissionState(
    permission: String,
    onPermissionResult: (status: PermissionStatus, isFirstTimeGrant: Boolean) -> Unit = { _, _ -> }
): MutablePermissionState {
    val context = LocalContext.current
    // Keyed on permission only, so a new context alone does not rebuild the state.
    val permissionState: MutablePermissionState = remember(permission) {
        MutablePermissionState(
            permission = permission,
            context = context,
            activity = context.findActivity()
        )
    }

    PermissionLifecycleCheckerEffect(permissionState)
    // The Boolean from RequestPermission is whether this request was granted.
    val launcher = rememberLauncherForActivityResult(
        onResult = { isFirstTimeGrant ->
            permissionState.refreshPermissionStatus()
            onPermissionResult(permissionState.status, isFirstTimeGrant)
        },
        contract = ActivityResultContracts.RequestPermission()
    )
    // Restarts when the state or launcher changes. The launcher is cleared on dispose so a later
    // launchPermissionRequest throws instead of launching through a dead launcher.
    DisposableEffect(permissionState, launcher) {
        permissionState.launcher = launcher
        onDispose {
            permissionState.launcher = null
        }
    }
    return permissionState
}
