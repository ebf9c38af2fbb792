/*
 * Extension functions that turn a BackupStatusManager's service status and upload queue into
 * values for the UI: a message string for an error or suspension, and a coarse display progress
 * state. Both also read PBServiceManager directly, so results reflect what that service reports at
 * call time. The JvmName annotation fixes the class name Java callers use for these functions.
 */
@file:JvmName("BackupStatusManagerKt")

package com.zalvono.pssd.lib.backup

import android.content.Context
import com.zalvono.pssd.R
import com.zalvono.pssd.lib.backup.BackupStatusManager.DisplayProgressState
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.util.ServiceStatus

private const val BATCH_COUNT_FOR_NOTIFY_UI = 100
private const val RELOAD_INTERVAL_IN_SECOND = 1L

/**
 * Get service status error string for UI displaying.
 */
fun BackupStatusManager.getProgressErrorString(context: Context): String {
    // The status is read once so every branch below tests the same value.
    val status = serviceStatus
    return when {
        status.isError -> when {
            status == ServiceStatus.ERROR_API -> "PBServiceManager.errorCode:${PBServiceManager.errorCode}"

            status.isStoragePermissionError -> "isStoragePermissionError"

            else -> {
                val errorDescription = PBServiceManager.getStatusDescription()
                when {
                    errorDescription.isEmpty() -> context.getString(R.string.error_unknown)

                    else -> errorDescription
                }
            }
        }

        status.isNoNetwork -> context.getString(R.string.photo_backup_suspend_for_no_internet)

        status.isNoWifi -> context.getString(R.string.str_photo_backup_suspend_for_wifi_only)

        status.isNoCharge -> context.getString(R.string.upload_status_no_charge)

        else -> PBServiceManager.getStatusDescription()
    }
}

fun BackupStatusManager.getDisplayProgressState(): DisplayProgressState {
    val readyUploadEmpty = isRemainItemQueueEmpty() // decide to start or finish

    // Order matters: preparing outranks everything, and a pause with queued items or a suspension
    // reports ERROR before UPLOADING is considered.
    return when {
        isServicePreparing() -> DisplayProgressState.PREPARING

        (PBServiceManager.isPaused() && !readyUploadEmpty) || isSuspendOnly() -> {
            DisplayProgressState.ERROR
        }

        !readyUploadEmpty -> DisplayProgressState.UPLOADING

        else -> DisplayProgressState.COMPLETE
    }
}
