/*
 * Holds prebuilt PhotoBackupResult values that backup code returns in place of building new ones.
 * Each value pairs a BackupResult kind with an optional exception, an integer code and two zero
 * counts. Because these are single shared instances, the exception objects are created once and
 * the same instance is reused on every return.
 */
package com.zalvono.pssd.lib.backup

import com.zalvono.pssd.exception.BeeDrivePauseException
import com.zalvono.pssd.exception.BeeDriveStorageFullException
import com.zalvono.pssd.exception.DriveErrorFilePathIssueException
import com.zalvono.pssd.exception.DriveErrorNameInvalidException
import com.zalvono.syphotobackup.core.BackupResult
import com.zalvono.syphotobackup.core.BackupUploadManager

internal object PhotoBackupResultProvider {
    /**
     * Retry is reported as CANCELED with the default code 0, so it can be told apart from other
     * default results only by its BackupResult kind.
     */
    val retry = createDefault(BackupResult.CANCELED)

    val success = BackupUploadManager.PhotoBackupResult(
        BackupResult.SUCCESS,
        null,
        PhotoBackupErrorCode.SUCCESS.code,
        0,
        0
    )

    val unknown = createDefault(BackupResult.UNKNOWN)

    /**
     * Reports API_ERROR like pathTooLong and invalidName, so the code -1000 and the exception type
     * are what set a pending pause apart.
     */
    val pausedByPending = BackupUploadManager.PhotoBackupResult(
        BackupResult.API_ERROR,
        BeeDrivePauseException(),
        PhotoBackupErrorCode.PAUSE_BY_BACKUP_PENDING.code,
        0,
        0
    )

    /**
     * The codes 1014, 1034 and 1032 here are plain literals, not entries of PhotoBackupErrorCode.
     */
    val noAvailableStorage = BackupUploadManager.PhotoBackupResult(
        BackupResult.UPLOAD_EXCEED_QUOTA,
        BeeDriveStorageFullException(),
        1014,
        0,
        0
    )

    val pathTooLong = BackupUploadManager.PhotoBackupResult(
        BackupResult.API_ERROR,
        DriveErrorFilePathIssueException(),
        1034,
        0,
        0
    )

    val invalidName = BackupUploadManager.PhotoBackupResult(
        BackupResult.API_ERROR,
        DriveErrorNameInvalidException(),
        1032,
        0,
        0
    )

    fun createDefault(backupResult: BackupResult): BackupUploadManager.PhotoBackupResult =
        BackupUploadManager.PhotoBackupResult(backupResult, null, PhotoBackupErrorCode.DEFAULT.code, 0, 0)
}
