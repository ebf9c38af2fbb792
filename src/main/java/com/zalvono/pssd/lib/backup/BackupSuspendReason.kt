package com.zalvono.pssd.lib.backup

/**
 * Objects compare by identity; the two Drive error classes carry the offending path and, not being
 * data classes, compare by reference.
 */
sealed class BackupSuspendReason {

    // general issue
    object General : BackupSuspendReason()

    // Drive server full
    object ExceedQuota : BackupSuspendReason()

    // No network connection
    object NoNetwork : BackupSuspendReason()

    // No Wifi connection
    object NoWifi : BackupSuspendReason()

    // No photo permission
    object NoAccessToPhotos : BackupSuspendReason()

    // Waiting for others
    object WaitingOthers : BackupSuspendReason()

    // handle folder name is invalid
    class DriveErrorNameInvalid(val invalidFolderPath: String) : BackupSuspendReason()

    // handle file name is invalid
    class DriveErrorFilePathIssue(val invalidFilePath: String) : BackupSuspendReason()
}
