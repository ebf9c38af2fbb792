/*
 * Holds flags for the notice dialog request, the progress bar and section visibility, all false by
 * default.
 */
package com.zalvono.pssd.ui.backup

data class BackupStatusUiState(
    val showFocusBackupNoticeDialogRequest: Boolean = false,
    val isProgressBarVisible: Boolean = false,
    val isBackupStatusSectionVisible: Boolean = false,
    val isSkippedFilesSectionVisible: Boolean = false,
    val isSplitSectionVisible: Boolean = false
)
