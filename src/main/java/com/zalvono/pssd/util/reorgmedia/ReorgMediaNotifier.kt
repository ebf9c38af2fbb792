/*
 * Builds the low-importance notification channel and the notification that a background job shows
 * while it runs in the foreground. createNotificationChannel must run before the notification is
 * posted, because the builder targets that channel's ID. createForegroundInfo then pairs the
 * notification with a fixed ID and the data-sync foreground service type.
 */
package com.zalvono.pssd.util.reorgmedia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import com.zalvono.pssd.R

class ReorgMediaNotifier(val appContext: Context) {

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "reorg_media"
        /**
         * Fixed, so every ForegroundInfo from this class points at one notification slot, and
         * later posts replace it.
         */
        private const val FOREGROUND_NOTIFICATION_ID = 891118
    }

    private val notificationManager: NotificationManager by lazy {
        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun createNotificationChannel() {
        val name = appContext.getString(R.string.reorg_media_notification_channel_name)
        val description = appContext.getString(R.string.reorg_media_notification_channel_description)
        // Low importance shows the notification without sound.
        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)
        channel.description = description
        notificationManager.createNotificationChannel(channel)
    }

    fun createForegroundInfo(): ForegroundInfo {
        val notification = createNotification()
        return ForegroundInfo(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    private fun createNotification(): Notification {
        val contentTitle = appContext.getString(R.string.app_name)
        val longText = appContext.getString(R.string.reorg_media_notification_content_text)

        // The expanded view repeats the app name as its title.
        val style = NotificationCompat.BigTextStyle().setBigContentTitle(contentTitle)
        return NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(contentTitle)
            .setContentText(longText)
            .setStyle(style)
            .build()
    }
}
