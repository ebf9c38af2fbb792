/*
 * Passes backup progress, counts and status from BackupStatusManager to the screen, and links
 * upload retry to this view model's lifetime: retry is turned on at construction and off in
 * onCleared. Observers are registered with the manager under the caller's LifecycleOwner, so they
 * stop when that owner's lifecycle ends.
 */
package com.zalvono.pssd.ui.speed_mode

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.lib.backup.PSSDBackupUploadManager
import com.zalvono.pssd.lib.backup.getDisplayProgressState
import com.zalvono.syphotobackup.util.ServiceStatus

class SpeedUpViewModel(
    private val backupStatusManager: BackupStatusManager,
    private val pssdBackupUploadManager: PSSDBackupUploadManager,
) : ViewModel() {

    init {
        // Enable retry while this view model is alive
        pssdBackupUploadManager.setRetryEnable(true)
    }

    val backupProgress: Float get() = backupStatusManager.beeDriveUploadProgress

    val backupUnUploadCount: Int get() = backupStatusManager.unUploadItemCount

    fun observeRemainTaskCount(owner: LifecycleOwner, observer: Observer<Int>) {
        backupStatusManager.observeRemainTaskCount(owner = owner, observer = observer)
    }

    fun observeBackupStatus(owner: LifecycleOwner, observer: Observer<ServiceStatus>) {
        backupStatusManager.observeStatus(owner = owner, observer = observer)
    }

    /**
     * Both conditions must hold. A COMPLETE display state still returns false until the upload
     * progress reaches at least 1.
     */
    fun isBackupComplete(): Boolean {
        return backupStatusManager.getDisplayProgressState() == BackupStatusManager.DisplayProgressState.COMPLETE && backupProgress >= 1f
    }

    fun shouldExitFocusMode(): Boolean {
        return backupStatusManager.isBackupPendingAndNotReconnectStatus()
    }

    /**
     * Retry is turned off before super.onCleared, so it stays on only while the screen uses this
     * instance.
     */
    override fun onCleared() {
        // Disable retry once this view model is cleared
        pssdBackupUploadManager.setRetryEnable(false)
        super.onCleared()
    }
}
