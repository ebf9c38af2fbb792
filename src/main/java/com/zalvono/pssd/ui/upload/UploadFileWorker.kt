/*
 * Keeps a WorkManager worker alive while an injected upload task queue is busy, returning success
 * once the queue's done flow emits true. doWork starts a collector in an injected external scope
 * on the IO dispatcher and waits for it to finish. False emissions refresh the foreground
 * notification through the notifier, throttled by a shared timestamp.
 */
package com.zalvono.pssd.ui.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.zalvono.pssd.ui.notification.UploadFileNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class UploadFileWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams), KoinComponent {

    private val uploadTaskQueue: UploadTaskQueue by inject()
    private val uploadFileNotifier: UploadFileNotifier by inject()
    private val externalScope: CoroutineScope by inject()
    /**
     * Starting at zero lets the first false emission show the notification straight away.
     */
    private var lastShowForegroundNotificationTimeMillis: Long = 0L

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return uploadFileNotifier.getForegroundInfo()
    }

    override suspend fun doWork(): Result {
        // wait on the task queue in the external scope until it reports done
        val job = externalScope.launch(Dispatchers.IO) {
            // collect isDoneSharedFlow to stop this Worker.
            uploadTaskQueue.isDoneSharedFlow.collect {
                if (it) {
                    // Cancels the launched collector's own scope, which ends collect and lets join
                    // return normally.
                    cancel()
                } else {
                    // make background work can also show notification in foreground.
                    checkToShowForegroundNotification()
                }
            }
        }
        try {
            job.join()
        } finally {
            // If the worker is cancelled while waiting, join throws and this stops the collector,
            // which would otherwise keep running in the external scope.
            job.cancel()
        }
        return Result.success()
    }

    /**
     * Shows the foreground notification at most once every 5 seconds.
     */
    suspend fun checkToShowForegroundNotification() {
        val nowMillis = System.currentTimeMillis()
        // For example, last shown at 10_000 with an emission at 14_000 gives 4_000 and is skipped,
        // while one at 15_001 gives 5_001 and is shown.
        if (nowMillis - lastShowForegroundNotificationTimeMillis > 5_000L) {
            lastShowForegroundNotificationTimeMillis = nowMillis
            uploadFileNotifier.showForegroundNotification(this)
        }
    }

    companion object {
        const val WORK_TAG = "upload_file_work"
    }
}
