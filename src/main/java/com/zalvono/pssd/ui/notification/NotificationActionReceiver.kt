/*
 * Handles the buttons on download notifications: cancelling one download, cancelling all of them,
 * or retrying a file. onReceive routes each intent by its action to a handler. Each handler starts
 * a coroutine on the injected scope, changes the download-task repository first, and only then
 * cancels or schedules work. A retry stores a new task, then enqueues one tagged
 * DownloadFileWorker request, but only when no work with that tag is already running or enqueued.
 */
package com.zalvono.pssd.ui.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.zalvono.pssd.extension.hasWorkRunningOrEnqueued
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.DownloadFileTask
import com.zalvono.pssd.model.getTaskID
import com.zalvono.pssd.repository.DownloadFileTaskRepository
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.ui.files.DownloadFileWorker
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NotificationActionReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Handlers launch on this scope with Dispatchers.IO, so onReceive returns without waiting for
     * repository or WorkManager calls.
     */
    private val externalScope: CoroutineScope by inject()
    private val downloadFileTaskRepository: DownloadFileTaskRepository by inject()
    private val pathRepository: PathRepository by inject()
    private val filesRepository: FilesRepository by inject()
    private val workManager: WorkManager by inject()
    private val downloadFileNotifier: DownloadFileNotifier by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // A null or unrecognised action falls through and does nothing.
        when (intent.action) {
            ACTION_CANCEL_DOWNLOAD_FILE -> handleCancelDownloadFile(intent)
            ACTION_CANCEL_ALL_DOWNLOAD_FILES -> handleCancelAllDownloadFiles(intent)
            ACTION_RETRY_DOWNLOAD_FILE -> handleRetryDownloadFile(context, intent)
        }
    }

    private fun handleCancelDownloadFile(intent: Intent) {
        // With no task id the handler returns before launching; if the repository has no matching
        // task, the coroutine ends without cancelling anything.
        val downloadFileTaskId: String = intent.getStringExtra(KEY_DOWNLOAD_FILE_TASK_ID) ?: return
        externalScope.launch(Dispatchers.IO) {
            val task: DownloadFileTask = downloadFileTaskRepository.getTask(downloadFileTaskId) ?: return@launch
            downloadFileTaskRepository.deleteTask(task)
            // Cancels only what getCheckToDownloadFileCache returns for this file; a null result
            // is skipped.
            DownloadFileWorker.getCheckToDownloadFileCache(task.beeFile)?.cancel()
        }
    }

    private fun handleCancelAllDownloadFiles(intent: Intent) {
        // The id is optional here: deleteAll runs even when it is missing, and only the cache
        // cancel needs the task.
        val downloadFileTaskId = intent.getStringExtra(KEY_DOWNLOAD_FILE_TASK_ID)
        externalScope.launch(Dispatchers.IO) {
            // The task is read before deleteAll so it can still be found in the repository.
            val task = downloadFileTaskId?.let { downloadFileTaskRepository.getTask(it) }
            downloadFileTaskRepository.deleteAll()
            task?.let {
                DownloadFileWorker.getCheckToDownloadFileCache(it.beeFile)?.cancel()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun handleRetryDownloadFile(context: Context, intent: Intent) {
        externalScope.launch(Dispatchers.IO) {
            // Defaults to 0 when the extra is absent; the notification is dismissed before the
            // file is parsed, so it goes away even if parsing fails.
            val notificationId: Int = intent.getIntExtra(KEY_NOTIFICATION_ID, 0)
            downloadFileNotifier.cancelDownloadedNotification(notificationId)

            // API 33+ uses the typed lookup; older versions use the deprecated form with a safe
            // cast, so a wrong type becomes null.
            val beeFile: BeeFile? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(KEY_BEE_FILE, BeeFile::class.java)
            } else {
                intent.getParcelableExtra<Parcelable>(KEY_BEE_FILE) as? BeeFile
            }
            beeFile ?: return@launch

            val workToken: String = UUID.randomUUID().toString()
            val taskId: String = beeFile.getTaskID().toString()
            val task = DownloadFileTask(taskId, workToken, beeFile, System.currentTimeMillis())

            // The task is stored before the work check, so it is saved whether or not a new
            // request is enqueued.
            downloadFileTaskRepository.insertTask(task)

            // Pruning clears finished work records, so only running or enqueued work with this tag
            // blocks a new request.
            workManager.pruneWork()
            if (workManager.hasWorkRunningOrEnqueued("download_file_work")) {
                return@launch
            }

            // This tag must match the string checked above, or the duplicate guard stops working;
            // if the expedited quota is used up, the request runs as normal work.
            val downloadFileWork = OneTimeWorkRequest.Builder(DownloadFileWorker::class.java)
                .addTag("download_file_work")
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()

            workManager.enqueue(downloadFileWork)
        }
    }

    companion object {
        const val ACTION_CANCEL_DOWNLOAD_FILE = "com.zalvono.beedrive.CANCEL_DOWNLOAD_FILE"
        const val ACTION_CANCEL_ALL_DOWNLOAD_FILES = "com.zalvono.beedrive.CANCEL_ALL_DOWNLOAD_FILES"
        const val ACTION_RETRY_DOWNLOAD_FILE = "com.zalvono.beedrive.RETRY_DOWNLOAD_FILE"

        const val KEY_BEE_FILE = "bee_file"
        const val KEY_DOWNLOAD_FILE_TASK_ID = "download_file_task_id"
        const val KEY_NOTIFICATION_ID = "notification_id"
    }
}
