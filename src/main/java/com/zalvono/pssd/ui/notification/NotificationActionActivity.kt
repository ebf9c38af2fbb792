/*
 * Handles a tap on a notification action button without showing any screen. On creation it cancels
 * the notification whose id came in the intent, then runs the intent's action and finishes
 * straight away. Only the open-download-manager action does anything more than the cancel.
 */
package com.zalvono.pssd.ui.notification

import android.app.Activity
import android.os.Bundle
import com.zalvono.pssd.util.Utils
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * An activity that handles notification action button clicks and then finishes right away.
 */
class NotificationActionActivity : Activity(), KoinComponent {

    companion object {
        const val KEY_NOTIFICATION_ID = "notification_id"
        /**
         * Matched against intent.action in handleAction; any other action, or none, still cancels
         * the notification.
         */
        const val ACTION_OPEN_DOWNLOAD_MANAGER = "com.zalvono.beedrive.OPEN_DOWNLOAD_MANAGER"
    }

    /**
     * Resolved lazily through Koin the first time checkToCancelNotification reads it.
     */
    private val downloadFileNotifier: DownloadFileNotifier by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        checkToCancelNotification()

        handleAction(intent?.action)
        finish()
    }

    private fun checkToCancelNotification() {
        intent?.apply {
            // A missing extra gives 0, so cancelDownloadedNotification is still called, with id 0.
            val notificationId = getIntExtra(KEY_NOTIFICATION_ID, 0)
            downloadFileNotifier.cancelDownloadedNotification(notificationId)
        }
    }

    private fun handleAction(action: String?) {
        when (action) {
            ACTION_OPEN_DOWNLOAD_MANAGER -> {
                Utils.openDownloadManager(this)
            }
            else -> { /* Do nothing */ }
        }
    }
}
