/*
 * Builds and shows the ongoing notification that keeps an upload worker running in the foreground.
 * showForegroundNotification first registers the low-importance upload channel and then hands the
 * ForegroundInfo to setForegroundSafely. Each notification uses the same fixed id, so a later call
 * replaces the earlier one rather than adding another. Its single action button opens the upload
 * queue through an immutable PendingIntent.
 */
package com.zalvono.pssd.ui.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import com.zalvono.pssd.R
import com.zalvono.pssd.extension.getSingleTopIntent
import com.zalvono.pssd.ui.upload.UploadQueueActivity

class UploadFileNotifier(override val appContext: Context) : BaseFileNotifier(appContext) {

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "upload_file"
        /**
         * Shared by every foreground notification built here, so posting again updates the
         * existing one in place.
         */
        private const val FOREGROUND_NOTIFICATION_ID = 984546
        /**
         * Identifies this PendingIntent; with FLAG_UPDATE_CURRENT, a matching existing intent gets
         * its extras replaced rather than a second one being created.
         */
        private const val NOTIFICATION_VIEW_REQUEST_CODE = 951753
    }

    suspend fun showForegroundNotification(worker: CoroutineWorker) {
        // The channel must exist before the notification is posted on Android 8 and later, and
        // re-creating a channel with the same id only updates its name and description.
        createNotificationChannel()
        setForegroundSafely(worker, getForegroundInfo())
    }

    /**
     * Builds a new notification on each call, so the text always comes from the current string
     * resources.
     */
    fun getForegroundInfo(): ForegroundInfo {
        val notification = createForegroundNotification()
        return ForegroundInfo(
            FOREGROUND_NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }

    fun createNotificationChannel() {
        val name = string(R.string.beedrop_upload_files)
        val description = string(R.string.beedrop_upload_files)
        // Low importance keeps the notification silent while uploads run.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
            this.description = description
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun createForegroundNotification(): Notification {
        return NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(string(R.string.beedrop_upload_files))
            .setContentText(string(R.string.beedrop_files_uploading))
            .addAction(createViewAction())
            .setOngoing(true)
            .build()
    }

    private fun createViewAction(): NotificationCompat.Action =
        NotificationCompat.Action.Builder(
            R.drawable.bt_download,
            string(R.string.notification_action_button_open_upload_queue),
            createNotificationActionActivityPendingIntent()
        ).build()

    private fun createNotificationActionActivityPendingIntent(): PendingIntent {
        return PendingIntent.getActivity(
            appContext,
            NOTIFICATION_VIEW_REQUEST_CODE,
            UploadQueueActivity.getIntent(appContext).getSingleTopIntent(),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

}
