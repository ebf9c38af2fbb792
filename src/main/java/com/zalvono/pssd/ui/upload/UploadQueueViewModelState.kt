/*
 * Immutable snapshot of the upload queue screen, holding the task list, pause flag, counts and
 * progress, the last task being processed, and the notification-permission prompt flags.
 */
package com.zalvono.pssd.ui.upload

data class UploadQueueViewModelState(
    val uploadQueueState: UploadQueueState,
    val uploadTasks: List<UploadTask>,
    val isPaused: Boolean,
    val taskCount: Int,
    val completedTaskCount: Int,
    val failedTaskCount: Int,
    val queueProgressPercent: Float,
    val lastProcessingTask: UploadTask,
    val shouldCheckNotificationPermission: Boolean,
    val isNotificationDialogDontShowAgainCheckboxChecked: Boolean
) {
    /**
     * Counts tasks that finished either way, so 3 completed and 1 failed give 4.
     */
    val uploadedTaskCount
        get() = completedTaskCount + failedTaskCount
}
