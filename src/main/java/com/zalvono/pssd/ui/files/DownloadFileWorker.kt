/*
 * Runs as a WorkManager coroutine worker that works through the queued download tasks one at a
 * time until getTopTask returns none. For each task it publishes start progress, then builds a
 * CheckToDownloadFileCache and registers it in a shared map keyed by primeKey while it runs. On a
 * successful result it stores the updated BeeFile and copies the cached file into Downloads
 * through MediaStore. The task is then deleted and completion progress is published. State changes
 * from the download callback and from saving are mapped to DownloadFileWorkerState, counted into a
 * per-group result record and shown as throttled notifications.
 */
package com.zalvono.pssd.ui.files

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.DownloadFileState
import com.zalvono.pssd.model.DownloadFileTask
import com.zalvono.pssd.model.DownloadGroupResultEntity
import com.zalvono.pssd.repository.DownloadFileTaskRepository
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.ui.notification.DownloadFileNotifier
import com.zalvono.pssd.util.FileUtils
import com.zalvono.sylibx.applog.core.SyLog
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DownloadFileWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams), KoinComponent {

    companion object {
        const val WORK_TAG = "download_file_work"
        /**
         * These keys name the entries of the progress Data built by createProgressData, which
         * observers read from the worker's progress.
         */
        const val KEY_TASK_ID = "task_id"
        const val KEY_GROUP_ID = "group_id"
        const val KEY_IS_TASK_COMPLETED = "is_task_completed"

        // 決定 Worker 定時通知的頻率。
        private const val WORK_INFO_UPDATE_DURATION_MILLISECONDS = 100L

        // 決定是否要在短期內顯示下載中的通知。
        private const val SHOW_DOWNLOADING_NOTIFICATION_DURATION_MILLISECONDS = 1000L

        /**
         * The map lives in the companion, so it is shared by every worker instance in the process;
         * a ConcurrentHashMap allows lookups from other threads while a worker writes. Two tasks
         * whose files share a primeKey overwrite each other's entry.
         */
        private val checkToDownloadFileCache = ConcurrentHashMap<String, CheckToDownloadFileCache>()

        private fun setCheckToDownloadFileCache(beeFile: BeeFile, cache: CheckToDownloadFileCache) {
            checkToDownloadFileCache[beeFile.primeKey] = cache
        }

        private fun removeCheckToDownloadFileCache(beeFile: BeeFile) {
            checkToDownloadFileCache.remove(beeFile.primeKey)
        }

        /**
         * Returns null when no download for that primeKey is currently registered.
         */
        fun getCheckToDownloadFileCache(beeFile: BeeFile): CheckToDownloadFileCache? {
            return checkToDownloadFileCache[beeFile.primeKey]
        }
    }

    private val filesRepository: FilesRepository by inject()
    private val pathRepository: PathRepository by inject()
    private val fileHelperRepository: FileHelperRepository by inject()
    private val downloadFileTaskRepository: DownloadFileTaskRepository by inject()
    private val externalScope: CoroutineScope by inject()
    private val downloadFileNotifier: DownloadFileNotifier by inject()

    /**
     * Supplies the notifier's ForegroundInfo whenever WorkManager requests it.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return downloadFileNotifier.getForegroundInfo()
    }

    override suspend fun doWork(): Result {
        // 立即顯示通知。
        downloadFileNotifier.showForegroundNotification(this)

        // 將現有的任務逐一完成。
        while (true) {
            // The loop ends, with success, only when the task table is empty. Every task is
            // deleted in onDownloadEnd whatever its outcome, so a failing task is not picked up
            // again.
            val task = downloadFileTaskRepository.getTopTask()
                ?: // 沒有任務。
                return Result.success()

            // 開始下載。
            val inProcessTask = onDownloadStart(task)

            // 永遠假設下載成功，要刪除檔案 DB cache 的任務。
            delay(WORK_INFO_UPDATE_DURATION_MILLISECONDS)
            // The task passed here is the one returned by onDownloadStart, which holds the updated
            // BeeFile when the download succeeded.
            onDownloadEnd(inProcessTask)

            // 稍作延遲以完成通知發佈。
            delay(WORK_INFO_UPDATE_DURATION_MILLISECONDS)
        }
    }

    private suspend fun onDownloadStart(downloadFileTask: DownloadFileTask): DownloadFileTask {
        // 通知任務已經開始。
        val startProgressData =
            createProgressData(downloadFileTask.taskID, downloadFileTask.groupID, false)
        // Publishes progress with isTaskCompleted set to false so observers know which task and
        // group are now active.
        setProgress(startProgressData)

        // 檔案下載。
        val checkToDownloadFileCache = createCheckToDownloadFileCache(downloadFileTask)
        // The cache is registered before it is invoked, so getCheckToDownloadFileCache can find it
        // for the whole download.
        Companion.setCheckToDownloadFileCache(downloadFileTask.beeFile, checkToDownloadFileCache)
        val downloadCacheResult = checkToDownloadFileCache()
        // Failed and Canceled results skip saving, and the unchanged task is returned so the loop
        // still deletes it.
        if (downloadCacheResult !is DownloadCacheResult.Successful) {
            // 下載失敗了。
            return downloadFileTask
        }

        // 下載結果的 beeFile 可能已變更，所以要將更新後的 Task 儲存至 DB。
        val inProcessTask = downloadFileTask.copy(beeFile = downloadCacheResult.beeFile)
        // The task is stored before saving because the cache file is located by the BeeFile's
        // fileID, versionID and name.
        downloadFileTaskRepository.updateTask(inProcessTask)

        // 檔案保存。
        checkToSaveFile(inProcessTask)

        return inProcessTask
    }

    private suspend fun onDownloadEnd(downloadFileTask: DownloadFileTask) {
        // 將 task 刪除。
        downloadFileTaskRepository.deleteTask(downloadFileTask)

        // 移除 CheckToDownloadFileCache。
        Companion.removeCheckToDownloadFileCache(downloadFileTask.beeFile)

        // 通知任務已完成。
        val completeProgressData =
            createProgressData(downloadFileTask.taskID, downloadFileTask.groupID, true)
        // Publishes the same task and group IDs with isTaskCompleted true, after the task row is
        // already gone.
        setProgress(completeProgressData)
    }

    private fun createProgressData(
        taskID: String,
        groupID: String,
        isTaskCompleted: Boolean
    ): Data {
        // For task "t1" in group "g1" with isTaskCompleted false, the Data holds task_id=t1,
        // group_id=g1 and is_task_completed=false.
        return Data.Builder()
            .putString(KEY_TASK_ID, taskID)
            .putString(KEY_GROUP_ID, groupID)
            .putBoolean(KEY_IS_TASK_COMPLETED, isTaskCompleted)
            .build()
    }

    /**
     * Each state from the download is handled in its own coroutine on externalScope with
     * Dispatchers.IO. The download does not wait for these updates, which is why doWork delays
     * before and after onDownloadEnd.
     */
    private fun createCheckToDownloadFileCache(downloadFileTask: DownloadFileTask): CheckToDownloadFileCache {
        // 接收執行狀態的結果，接著轉換成 WorkInfo 可用的型別，並且更新任務狀態。
        return CheckToDownloadFileCache(
            initialBeeFile = downloadFileTask.beeFile,
            coroutineScope = externalScope,
            pathRepository = pathRepository,
            filesRepository = filesRepository,
            fileHelperRepository = fileHelperRepository,
            { newDownloadFileState ->
                externalScope.launch(Dispatchers.IO) {
                    // Download states are first converted, so Success becomes Downloaded and a
                    // cancellation becomes Canceled, before they reach the group record and
                    // notifications.
                    updateWorkerState(
                        downloadFileTask,
                        newDownloadFileState.toDownloadFileWorkerState()
                    )
                }
            }
        )
    }

    /**
     * Saving is reported first, then Saved or Failed. Any exception from the copy is caught here
     * and reported as a state, so it never escapes doWork.
     */
    private suspend fun checkToSaveFile(downloadFileTask: DownloadFileTask) {
        updateWorkerState(downloadFileTask, DownloadFileWorkerState.Saving)
        try {
            saveFileToDownloadsDirectory(downloadFileTask.beeFile)
            updateWorkerState(downloadFileTask, DownloadFileWorkerState.Finished.Saved)
        } catch (e: Exception) {
            updateWorkerState(downloadFileTask, DownloadFileWorkerState.Finished.Failed(e))
        }
    }

    @Throws(IOException::class)
    private fun saveFileToDownloadsDirectory(beeFile: BeeFile) {
        // The file is looked up again from the BeeFile fields rather than from the Uri in the
        // download result.
        val file = pathRepository.getCacheFile(beeFile.fileID, beeFile.versionID, beeFile.name)
        FileUtils.saveFileToDownloadsWithMediaStore(
            context = applicationContext,
            file,
            beeFile.mimeType
        )
    }

    //region state

    /**
     * 設定給 WorkInfo 使用的下載狀況
     *
     * @param downloadFileTask 欲更新狀態的任務
     * @param state 欲更新的狀態
     */
    private suspend fun updateWorkerState(
        downloadFileTask: DownloadFileTask,
        state: DownloadFileWorkerState
    ) {
        // 紀錄錯誤。
        if (state is DownloadFileWorkerState.Finished.Failed) {
            // Logs only the terminal Failed state, with the file path and exception.
            SyLog.e("Download ${downloadFileTask.beeFile.path} failed, cause is ${state.e}")
        }

        // The group record is updated before the notification is shown for the same state.
        recordDownloadGroupResult(downloadFileTask, state)

        // 檢查是否要顯示通知。
        onShowNotification(downloadFileTask, state)
    }

    /**
     * Counts one finished task into its group's result; non-final states such as Downloading,
     * Downloaded or Saving return without touching the database.
     */
    private suspend fun recordDownloadGroupResult(
        downloadFileTask: DownloadFileTask,
        state: DownloadFileWorkerState
    ) {
        // 狀態還沒結束。
        if (!state.isCompleted()) return

        val groupID = downloadFileTask.groupID
        val downloadGroupResult = getDownloadGroupResult(groupID)

        // 將結果套用上去。
        val updateDownloadGroupResult = if (state.isSaved()) {
            // For a record with successfulCount 2, a Saved state stores successfulCount 3 and
            // leaves the other counts unchanged.
            downloadGroupResult.copy(successfulCount = downloadGroupResult.successfulCount + 1)
        } else if (state.isCanceled()) {
            downloadGroupResult.copy(canceledCount = downloadGroupResult.canceledCount + 1)
        } else {
            // Any other completed state is Failed, so the count rises and the task's BeeFile is
            // appended to the failed list.
            downloadGroupResult.copy(
                failedCount = downloadGroupResult.failedCount + 1,
                failedBeeFileList = downloadGroupResult.failedBeeFileList + downloadFileTask.beeFile
            )
        }

        // 儲存回 DB。
        downloadFileTaskRepository.update(updateDownloadGroupResult)
    }

    /**
     * Returns the stored record for the group, or creates and inserts one the first time a task of
     * that group completes.
     */
    private suspend fun getDownloadGroupResult(groupID: String): DownloadGroupResultEntity {
        // 從既有的資料內取得。
        val latestDownloadGroupResult =
            downloadFileTaskRepository.getDownloadGroupResult(groupID)
        if (latestDownloadGroupResult != null) {
            return latestDownloadGroupResult
        }

        // 建立新的一份。
        val groupCount = downloadFileTaskRepository.getTasks().size
        val newDownloadGroupResult = createDownloadGroupResult(groupID, groupCount)
        // The same object is inserted and returned, so the caller's copy starts from zero counts.
        downloadFileTaskRepository.insert(newDownloadGroupResult)
        return newDownloadGroupResult
    }

    private fun createDownloadGroupResult(
        groupID: String,
        groupCount: Int
    ): DownloadGroupResultEntity {
        return DownloadGroupResultEntity(
            groupID = groupID,
            groupCount = groupCount,
            successfulCount = 0,
            failedCount = 0,
            failedBeeFileList = emptyList(),
            canceledCount = 0,
        )
    }

    //endregion

    //region notification

    /**
     * 最後一次顯示通知的時間。單位毫秒。
     */
    private var showDownloadingNotificationLastTime = 0L

    /**
     * 觸發通知的顯示。
     *
     * @param downloadFileTask 欲更新狀態的任務
     * @param workerState 目前的狀態
     */
    private suspend fun onShowNotification(
        downloadFileTask: DownloadFileTask,
        workerState: DownloadFileWorkerState
    ) {
        if (shouldNotShowNotification(workerState)) return

        // 這個時候代表下一個檔案開始下載，将先前的通知取消。
        if (workerState is DownloadFileWorkerState.Preparing) {
            // Preparing means a new file has started, so the previous file's downloading
            // notification is cleared before the new one appears.
            downloadFileNotifier.cancelDownloadingNotification()
        }

        // 顯示新的通知。
        downloadFileNotifier.showNotification(downloadFileTask, workerState)

        // 已經下載完成，確認是否要取消下載通知。
        if (workerState !is DownloadFileWorkerState.Finished) return
        // Only Finished states reach this point, so the notifier decides whether the downloading
        // notification should be cancelled after a file ends.
        downloadFileNotifier.checkToCancelDownloadingNotification()
    }

    /**
     * 基於節流 (throttle) 的理由，決定是否該顯示更新通知。
     *
     * @param workerState 目前的狀態
     */
    private fun shouldNotShowNotification(workerState: DownloadFileWorkerState): Boolean {
        // Only Downloading states are throttled. If the last notification was at 10000 ms and
        // Downloading arrives at 10600, the 600 ms gap is under 1000, so it is suppressed and the
        // time is kept. At 11050 the 1050 ms gap allows it and the time becomes 11050.
        val isDownloading = workerState is DownloadFileWorkerState.Downloading
        val currentTime = System.currentTimeMillis()
        val duration = currentTime - showDownloadingNotificationLastTime
        val shouldNotShowNotification =
            isDownloading && duration < SHOW_DOWNLOADING_NOTIFICATION_DURATION_MILLISECONDS
        // Non-Downloading states also reset the time, so a Downloading state right after Preparing
        // waits a full second.
        if (!shouldNotShowNotification) showDownloadingNotificationLastTime = currentTime
        return shouldNotShowNotification
    }

    //endregion
}

/**
 * Saved, Failed and Canceled count as completed.
 */
fun DownloadFileWorkerState.isCompleted(): Boolean {
    // Used by recordDownloadGroupResult to decide which states are counted into the group totals.
    return this is DownloadFileWorkerState.Finished.Saved ||
            this is DownloadFileWorkerState.Finished.Failed ||
            this is DownloadFileWorkerState.Finished.Canceled
}

fun DownloadFileWorkerState.isSaved(): Boolean {
    return this is DownloadFileWorkerState.Finished.Saved
}

fun DownloadFileWorkerState.isCanceled(): Boolean {
    return this is DownloadFileWorkerState.Finished.Canceled
}

fun DownloadFileState.toDownloadFileWorkerState(): DownloadFileWorkerState {
    return when (this) {
        is DownloadFileState.Preparing -> DownloadFileWorkerState.Preparing
        is DownloadFileState.Downloading -> {
            DownloadFileWorkerState.Downloading(
                bytesDoneLength = this.bytesDoneLength,
                contentLength = this.contentLength
            )
        }
        is DownloadFileState.Finished.Success -> {
            // Success maps to Downloaded rather than a Finished state, so a downloaded file is not
            // counted for its group until saving ends.
            DownloadFileWorkerState.Downloaded
        }
        is DownloadFileState.Finished.Failure -> {
            // A cancellation is reported as canceled rather than as a failure
            if (e is CancellationException) {
                DownloadFileWorkerState.Finished.Canceled
            } else {
                DownloadFileWorkerState.Finished.Failed(e = e)
            }
        }
    }
}
