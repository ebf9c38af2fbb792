/*
 * A read-only permission contract plus the composable that creates it. rememberPermissionState
 * returns the mutable implementation typed as the interface, and by default its result callback
 * does nothing.
 */
package com.zalvono.pssd.ui.permission

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import com.zalvono.pssd.util.PermissionStatus

@Stable
interface PermissionState {
    val permission: String
    val status: PermissionStatus
    fun launchPermissionRequest()
}

@Composable
fun rememberPermissionState(
    permission: String,
    onPermissionResult: (status: PermissionStatus, isFirstTimeGrant: Boolean) -> Unit = { _, _ -> }
): PermissionState = rememberMutablePermissionState(permission, onPermissionResult)
