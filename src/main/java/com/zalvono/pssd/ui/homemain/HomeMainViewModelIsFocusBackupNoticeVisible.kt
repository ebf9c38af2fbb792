/*
 * Shows the focus-backup notice only while a backup is in progress and its dialog hasn't been
 * shown.
 */
package com.zalvono.pssd.ui.homemain

import com.zalvono.pssd.lib.backup.BackupState

internal fun isFocusBackupNoticeVisible(
    isFocusBackupNoticeDialogShown: Boolean,
    backupState: BackupState,
): Boolean {
    return !isFocusBackupNoticeDialogShown && backupState is BackupState.InProgress
}
