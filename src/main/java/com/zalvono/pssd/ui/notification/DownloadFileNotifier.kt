/*
 * Builds and posts the notifications for a file-download worker: a foreground notification that
 * keeps the worker alive, one shared in-progress notification that is updated in place, and one
 * notification per finished download grouped under a summary. showNotification picks an ID from
 * the worker state, createNotification fills in content and actions, and each action is a
 * PendingIntent to NotificationActionReceiver or NotificationActionActivity whose extras carry a
 * task ID, file or notification ID. The in-progress content reads the task count and file names
 * from the repository, which is why those paths suspend. The channel is created before each post,
 * because a notification on an Android O+ device needs its channel to exist first.
 */
package com.zalvono.pssd.ui.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import com.zalvono.pssd.R
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.DownloadFileTask
import com.zalvono.pssd.repository.DownloadFileTaskRepository
import com.zalvono.pssd.ui.files.DownloadFileWorkerState
import java.util.Random

/**
 * notificationManager, string, hasPermission and setForegroundSafely come from BaseFileNotifier
 * and are used here as given.
 */
class DownloadFileNotifier(
    override val appContext: Context,
    private val downloadFileTaskRepository: DownloadFileTaskRepository
) :
    BaseFileNotifier(appContext) {

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "download_file"

        private const val FOREGROUND_NOTIFICATION_GROUP_ID = "downloading_foreground_notification"
        /**
         * Fixed ID, so setting the foreground again reuses the same notification slot.
         */
        private const val FOREGROUND_NOTIFICATION_ID = 890406

        private const val DOWNLOADED_NOTIFICATION_GROUP_ID = "downloaded_notification"
        /**
         * The summary's own ID, which checkToCancelSummaryNotification leaves out when counting
         * the finished notifications in the group.
         */
        private const val DOWNLOADED_SUMMARY_NOTIFICATION_ID = 649508

        private const val DOWNLOADING_NOTIFICATION_GROUP_ID = "downloading_notification"
        /**
         * Every non-finished state posts under this one ID, so each progress update replaces the
         * previous notification instead of stacking a new one.
         */
        private const val DOWNLOADING_NOTIFICATION_ID = 990798

        /**
         * Progress scale: 10000 steps give a hundredth of a percent each, so 2500 means 25 %.
         */
        private const val MAX_DOWNLOADING_PROGRESS = 10000

    }

    /**
     * Built once and reposted as needed; setGroupSummary makes it the collapsed header for every
     * finished-download notification in DOWNLOADED_NOTIFICATION_GROUP_ID.
     */
    private val downloadedSummaryNotification: Notification =
        NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setGroup(DOWNLOADED_NOTIFICATION_GROUP_ID)
            .setGroupSummary(true)
            .build()

    /**
     * The channel is created first because the foreground notification is posted on
     * NOTIFICATION_CHANNEL_ID.
     */
    suspend fun showForegroundNotification(worker: CoroutineWorker) {
        createNotificationChannel()
        setForegroundSafely(
            worker,
            getForegroundInfo()
        )
    }

    /**
     * Passes the data-sync foreground service type together with the fixed ID and a freshly built
     * notification.
     */
    fun getForegroundInfo(): ForegroundInfo {
        val notification =
            createForegroundNotification()

        return ForegroundInfo(
            FOREGROUND_NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }

    private fun showDownloadedSummaryNotification() {
        notificationManager.notify(
            DOWNLOADED_SUMMARY_NOTIFICATION_ID,
            downloadedSummaryNotification
        )
    }

    suspend fun showNotification(
        downloadFileTask: DownloadFileTask,
        workerState: DownloadFileWorkerState
    ) {
        // Without permission the method returns early: nothing is posted and no channel is
        // created.
        if (!hasPermission()) {
            return
        }

        createNotificationChannel()

        // A finished download gets a random ID so it stays as its own notification; all other
        // states share DOWNLOADING_NOTIFICATION_ID and overwrite one another.
        val notificationID = when (workerState) {
            is DownloadFileWorkerState.Finished -> Random().nextInt()
            else -> DOWNLOADING_NOTIFICATION_ID
        }
        val notification = createNotification(notificationID, downloadFileTask, workerState)
        // Null only comes back for Canceled, so a cancelled download posts nothing and leaves the
        // in-progress notification as it was.
        if (notification != null) {
            notificationManager.notify(notificationID, notification)

            // The summary is reposted after each finished child so the children stay collapsed
            // under it.
            if (workerState is DownloadFileWorkerState.Finished) {
                showDownloadedSummaryNotification()
            }
        }
    }

    suspend fun checkToCancelDownloadingNotification() {
        // Cancels when the repository's top-task list holds at most one entry, i.e. the task just
        // handled is the last one or none are left.
        if (getDownloadingFileNameList().size <= 1) {
            cancelDownloadingNotification()
        }
    }

    fun cancelDownloadingNotification() {
        notificationManager.cancel(DOWNLOADING_NOTIFICATION_ID)
    }

    fun cancelDownloadedNotification(notificationID: Int) {
        // The count is taken before this notification is cancelled, so it still includes it: with
        // two children the summary stays, and with one (this one) the summary goes too.
        checkToCancelSummaryNotification()
        notificationManager.cancel(notificationID)
    }

    private fun createForegroundNotification(): Notification {
        return NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(string(R.string.beedrive_is_downloading_files))
            .setGroup(FOREGROUND_NOTIFICATION_GROUP_ID)
            .build()
    }

    private suspend fun createNotification(
        notificationID: Int,
        downloadFileTask: DownloadFileTask,
        workerState: DownloadFileWorkerState
    ): Notification? {
        if (workerState is DownloadFileWorkerState.Finished.Canceled) {
            return null
        }

        val builder = NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)

        // Any Finished state other than Saved gets the failed title; Saved adds the view action
        // and Failed adds the retry action.
        if (workerState is DownloadFileWorkerState.Finished) {
            val isSaved = workerState is DownloadFileWorkerState.Finished.Saved
            val contentTitle = string(
                if (isSaved) {
                    R.string.download_successful
                } else {
                    R.string.download_failed
                }
            )
            builder.setContentTitle(contentTitle)
                .setContentText(downloadFileTask.beeFile.name)
                .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(contentTitle))
                .setGroup(DOWNLOADED_NOTIFICATION_GROUP_ID)

            if (isSaved) {
                // The notification ID rides along in the extras, so the opened activity knows
                // which notification it came from.
                builder.addAction(createViewAction(notificationID))
            }

            if (workerState is DownloadFileWorkerState.Finished.Failed) {
                builder.addAction(createRetryAction(notificationID, downloadFileTask.beeFile))
            }
        } else {
            // The title count comes from the repository, not from this task alone.
            val downloadingCount = this.downloadFileTaskRepository.getCount()
            val bigContentTitle =
                appContext.getString(R.string.number_of_downloading_items, downloadingCount)
            val downloadingProgress = getDownloadingProgress(workerState)
            // Only Downloading has real byte counts; other states show an indeterminate bar, and
            // getDownloadingProgress returns the maximum for them.
            val isIndeterminate = workerState !is DownloadFileWorkerState.Downloading

            val inboxStyle = NotificationCompat.InboxStyle()
                .setBigContentTitle(bigContentTitle)
            // Lists up to the file names returned for the top ten tasks, oldest first.
            getDownloadingFileNameList().forEach {
                inboxStyle.addLine(it)
            }

            builder.setContentTitle(bigContentTitle)
                .setProgress(MAX_DOWNLOADING_PROGRESS, downloadingProgress, isIndeterminate)
                .setStyle(inboxStyle)
                .setGroup(DOWNLOADING_NOTIFICATION_GROUP_ID)
                .addAction(createCancelAction(downloadFileTask.taskID))
                .addAction(createCancelAllAction(downloadFileTask.taskID))
        }

        return builder.build()
    }

    fun createNotificationChannel() {
        val name = string(R.string.download_file)
        val descriptionText = string(R.string.download_file)
        // Low importance posts without sound, which suits notifications updated this often.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        // Calling this with an existing channel ID updates that channel's name and description
        // instead of adding a second channel.
        notificationManager.createNotificationChannel(channel)
    }

    private fun createCancelAction(taskID: String): NotificationCompat.Action {
        val actionTitle = string(R.string.notification_action_button_cancel_this)
        val extras = Bundle().apply {
            putString("download_file_task_id", taskID)
        }
        val pendingIntent = createNotificationActionReceiverPendingIntent(
            "com.zalvono.beedrive.CANCEL_DOWNLOAD_FILE",
            extras
        )
        return NotificationCompat.Action.Builder(R.drawable.bt_close, actionTitle, pendingIntent)
            .build()
    }

    private fun createCancelAllAction(taskID: String): NotificationCompat.Action {
        val actionTitle = string(R.string.cancel_all_items_downloading)
        val extras = Bundle().apply {
            putString("download_file_task_id", taskID)
        }
        val pendingIntent = createNotificationActionReceiverPendingIntent(
            "com.zalvono.beedrive.CANCEL_ALL_DOWNLOAD_FILES",
            extras
        )
        return NotificationCompat.Action.Builder(R.drawable.bt_close, actionTitle, pendingIntent)
            .build()
    }

    private fun createRetryAction(
        notificationID: Int,
        beeFile: BeeFile
    ): NotificationCompat.Action {
        val actionTitle = string(R.string.retry)
        val extras = Bundle().apply {
            putParcelable("bee_file", beeFile)
            putInt("notification_id", notificationID)
        }
        val pendingIntent = createNotificationActionReceiverPendingIntent(
            "com.zalvono.beedrive.RETRY_DOWNLOAD_FILE",
            extras
        )
        return NotificationCompat.Action.Builder(R.drawable.bt_refresh, actionTitle, pendingIntent)
            .build()
    }

    private fun createViewAction(notificationID: Int): NotificationCompat.Action {
        val actionTitle = string(R.string.notification_action_button_open_file_manager)
        val extras = Bundle().apply {
            putInt("notification_id", notificationID)
        }
        val pendingIntent = createNotificationActionActivityPendingIntent(
            "com.zalvono.beedrive.OPEN_DOWNLOAD_MANAGER",
            extras
        )
        return NotificationCompat.Action.Builder(R.drawable.bt_download, actionTitle, pendingIntent)
            .build()
    }

    private fun createNotificationActionReceiverPendingIntent(
        action: String,
        extras: Bundle = Bundle()
    ): PendingIntent {
        val intent = Intent(appContext, NotificationActionReceiver::class.java).apply {
            this.action = action
            // The package is set explicitly, so the broadcast is delivered only inside this app.
            `package` = appContext.packageName
            putExtras(extras)
        }
        // A random request code keeps each PendingIntent distinct; intents that differ only in
        // extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite an earlier
        // action's task ID or file. FLAG_IMMUTABLE is required on Android 12 and later.
        return PendingIntent.getBroadcast(
            appContext,
            Random().nextInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun createNotificationActionActivityPendingIntent(
        action: String,
        extras: Bundle = Bundle()
    ): PendingIntent {
        // Targets the activity by explicit component; no package is set here.
        val intent = Intent(appContext, NotificationActionActivity::class.java).apply {
            this.action = action
            putExtras(extras)
        }
        return PendingIntent.getActivity(
            appContext,
            Random().nextInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private suspend fun getDownloadingFileNameList(): List<String> {
        return this.downloadFileTaskRepository.getTopTasks(10)
            .sortedBy { it.enqueuedTime }
            .map { it.beeFile.name }
    }

    private fun getDownloadingProgress(workerState: DownloadFileWorkerState): Int {
        // States other than Downloading yield 0 for both lengths, which leads to the full-scale
        // value below.
        val contentLength = if (workerState is DownloadFileWorkerState.Downloading) {
            workerState.contentLength
        } else {
            0L
        }

        val bytesDoneLength = if (workerState is DownloadFileWorkerState.Downloading) {
            workerState.bytesDoneLength
        } else {
            0L
        }

        // Fails loudly instead of returning a value above MAX_DOWNLOADING_PROGRESS.
        if (bytesDoneLength > contentLength) {
            throw IllegalStateException("The length of bytes done ($bytesDoneLength) is longer than Content-Length ($contentLength).")
        }

        // An unknown or zero length shows a full bar; otherwise, for example, 512 of 2048 bytes
        // gives 0.25 × 10000 = 2500.
        return if (contentLength == 0L) {
            MAX_DOWNLOADING_PROGRESS
        } else {
            ((bytesDoneLength.toFloat() / contentLength) * MAX_DOWNLOADING_PROGRESS).toInt()
        }
    }

    private fun checkToCancelSummaryNotification() {
        // Counts this app's active notifications whose group key contains the finished-download
        // group ID, leaving out the summary itself.
        val notificationCount =
            notificationManager.activeNotifications.fold(0) { acc, notification ->
                if (notification.groupKey.contains(DOWNLOADED_NOTIFICATION_GROUP_ID) &&
                    notification.id != DOWNLOADED_SUMMARY_NOTIFICATION_ID
                ) {
                    acc + 1
                } else {
                    acc
                }
            }

        // Fewer than two means at most the one about to be cancelled remains, so the summary would
        // be left with no children.
        if (notificationCount < 2) {
            notificationManager.cancel(DOWNLOADED_SUMMARY_NOTIFICATION_ID)
        }
    }

}
