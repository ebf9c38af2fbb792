/*
 * Turns a backup state and a device-info-loading flag into the status shown on the backup card,
 * held as a string resource id in display. The from function picks one subtype per state. Every
 * subtype goes through the one private constructor, which replaces the state's own text with the
 * loading string while device info is still loading. Only BackupProcess carries extra data, the
 * backup progress.
 */
package com.zalvono.pssd.ui.homemain

import com.zalvono.pssd.R
import com.zalvono.pssd.lib.backup.BackupState
import com.zalvono.pssd.lib.backup.Progress

sealed class BackupCardStatus {
    val display: Int

    /**
     * The loading flag takes priority over the state, so
     * BackupFail(R.string.photo_backup_status_suspended, true) still shows R.string.loading.
     * Subtypes such as BackupProcess keep their other fields either way.
     */
    private constructor(display: Int, isDeviceInfoLoading: Boolean) {
        this.display = if (isDeviceInfoLoading) R.string.loading else display
    }

    class BackupInit(isDeviceInfoLoading: Boolean) :
        BackupCardStatus(R.string.photo_backup_state_start_to_backup, isDeviceInfoLoading)

    class BackupProcess(isDeviceInfoLoading: Boolean, val progress: Progress) :
        BackupCardStatus(R.string.photo_backup_state_backing_up, isDeviceInfoLoading)

    class BackupOrganizing(isDeviceInfoLoading: Boolean) :
        BackupCardStatus(R.string.photo_backup_state_organizing, isDeviceInfoLoading)

    class BackupWaiting(isDeviceInfoLoading: Boolean) :
        BackupCardStatus(R.string.photo_backup_state_ready, isDeviceInfoLoading)

    class BackupManualPaused(display: Int, isDeviceInfoLoading: Boolean) :
        BackupCardStatus(display, isDeviceInfoLoading)

    class BackupFail(display: Int, isDeviceInfoLoading: Boolean) :
        BackupCardStatus(display, isDeviceInfoLoading)

    companion object {
        /**
         * Because the loading flag is true here, this default's display is R.string.loading, not
         * the ready text.
         */
        internal val default: BackupCardStatus = BackupWaiting(isDeviceInfoLoading = true)
        /**
         * Paused and Suspended share the same suspended string but give BackupManualPaused and
         * BackupFail, so callers must tell them apart by type, not by display. Done and any state
         * not listed here, including InProgress states other than BackingUp and Paused, give
         * BackupWaiting.
         */
        fun from(backupState: BackupState, isDeviceInfoLoading: Boolean): BackupCardStatus {
            return when (backupState) {
                is BackupState.Disabled -> BackupInit(
                    isDeviceInfoLoading = isDeviceInfoLoading
                )
                is BackupState.InProgress.BackingUp -> BackupProcess(
                    isDeviceInfoLoading = isDeviceInfoLoading,
                    progress = backupState.progress
                )
                is BackupState.InProgress.Paused -> BackupManualPaused(
                    display = R.string.photo_backup_status_suspended,
                    isDeviceInfoLoading = isDeviceInfoLoading
                )
                is BackupState.Done -> BackupWaiting(
                    isDeviceInfoLoading = isDeviceInfoLoading
                )
                is BackupState.Suspended -> BackupFail(
                    display = R.string.photo_backup_status_suspended,
                    isDeviceInfoLoading = isDeviceInfoLoading
                )
                is BackupState.Organizing -> BackupOrganizing(
                    isDeviceInfoLoading = isDeviceInfoLoading
                )
                else -> BackupWaiting(
                    isDeviceInfoLoading = isDeviceInfoLoading
                )
            }
        }
    }
}
