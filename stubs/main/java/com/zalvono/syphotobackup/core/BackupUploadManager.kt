// The app's side of a backup: uploads one queued media item (blocking) and reports the result.
package com.zalvono.syphotobackup.core

import com.zalvono.syphotobackup.db.BackupQueueTable

abstract class BackupUploadManager {

    abstract fun doPhotoBackup(backupTaskTable: BackupQueueTable): PhotoBackupResult

    open fun isCurrentTaskVideo(): Boolean = false

    open fun cancelCurrentTask() {}

    data class PhotoBackupResult(
        val result: BackupResult,
        val exception: Exception?,
        val errorCode: Int,
        val uploadedBytes: Long = 0,
        val elapsedMillis: Long = 0
    )
}
