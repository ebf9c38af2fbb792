/*
 * Turns requests to open, share or download files and photos into queued UiAction values and
 * stored download tasks. Open and share first run a CheckToDownloadFileCache: its progress is
 * mapped into viewModelState.downloadCacheState, and its result becomes a view, install, share or
 * snackbar action. A download stores one DownloadFileTask per file under a shared group ID and
 * starts a single tagged DownloadFileWorker. handleDownloadFileWorkerProgress reads that worker's
 * progress to report the result for the whole group. State lives in viewModelState, which
 * appUiState merges with the stored notification-dialog setting; actions stay in actionList until
 * deleteAction removes them.
 */
package com.zalvono.pssd.ui.base

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.extension.hasWorkRunningOrEnqueued
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.DownloadFileState
import com.zalvono.pssd.model.DownloadFileTask
import com.zalvono.pssd.model.DownloadGroupResultEntity
import com.zalvono.pssd.model.getTaskID
import com.zalvono.pssd.model.toBeeFile
import com.zalvono.pssd.repository.DownloadFileTaskRepository
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.ui.common.SelectMergePhotoFileTypeState
import com.zalvono.pssd.ui.files.CheckToDownloadFileCache
import com.zalvono.pssd.ui.files.DownloadCacheResult
import com.zalvono.pssd.ui.files.DownloadCacheState
import com.zalvono.pssd.ui.files.DownloadFileWorker
import com.zalvono.pssd.ui.files.UiAction
import com.zalvono.pssd.ui.notification.DownloadFileNotifier
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

open class AppViewModel(
    private val filesRepository: FilesRepository,
    private val pathRepository: PathRepository,
    private val fileHelperRepository: FileHelperRepository,
    private val configRepository: ConfigRepository,
    private val downloadFileTaskRepository: DownloadFileTaskRepository,
    private val resourceRepository: ResourceRepository,
    private val workManager: WorkManager,
    private val notifier: DownloadFileNotifier,
) : BaseViewModel() {
    /**
     * Holds the check created by the latest checkCache call; each call replaces it, so
     * cancelDownloadCache only reaches the most recent check.
     */
    private var checkToDownloadFileCache: CheckToDownloadFileCache? = null

    /**
     * Every change goes through update, whose compare-and-set loop keeps concurrent changes from
     * IO coroutines from overwriting each other.
     */
    private val viewModelState = MutableStateFlow(
        ViewModelState(
            isSnackbarVisible = false,
            snackbarHeight = 0,
            actionList = emptyList(),
            downloadCacheState = DownloadCacheState.None,
        )
    )

    /**
     * Recomputed whenever either the state or the stored setting emits. Eagerly starts collecting
     * at construction, and the initial value shows the checkbox unchecked until the setting's
     * first value arrives.
     */
    val appUiState = combine(
        viewModelState,
        configRepository.dontShowAgainNotificationDialog
    ) { viewModelState, dontShowAgain ->
        viewModelState.toUiState(isNotificationDialogDontShowAgainCheckboxChecked = dontShowAgain)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, viewModelState.value.toUiState(isNotificationDialogDontShowAgainCheckboxChecked = false))

    /**
     * Observes work with the same tag that startDownloadFileWorker adds and emits the first
     * WorkInfo in the list, or null when the list is empty.
     */
    val downloadFileWorkerProgressLiveData: LiveData<WorkInfo?> =
        workManager.getWorkInfosByTagLiveData("download_file_work").map { workInfoList ->
            workInfoList.firstOrNull()
        }

    fun cancelDownloadCache() {
        launchOnIO {
            val state = viewModelState.value.downloadCacheState
            // Only an in-progress check (Preparing or Downloading) is cancelled; a finished state
            // is left for dismissDownloadCacheDialog to clear.
            if (state is DownloadCacheState.Cache && (state is DownloadCacheState.Cache.Preparing || state is DownloadCacheState.Cache.Downloading)) {
                checkToDownloadFileCache?.cancel()
                viewModelState.update { it.copy(downloadCacheState = DownloadCacheState.None) }
            }
        }
    }

    fun dismissDownloadCacheDialog() {
        viewModelState.update { it.copy(downloadCacheState = DownloadCacheState.None) }
    }

    /**
     * A BeePhoto is first converted with toBeeFile. The IllegalArgumentException for any other
     * type is thrown inside the launched coroutine, so it never reaches the caller of openFile.
     */
    fun openFile(data: Any) {
        launchOnIO {
            val beeFile = when (data) {
                is BeeFile -> {
                    data
                }

                is BeePhoto -> {
                    data.toBeeFile(fileHelperRepository)
                }

                else -> {
                    throw IllegalArgumentException("data must be BeeFile or BeePhoto")
                }
            }
            openFile(beeFile)
        }
    }

    /**
     * Resolves the file to a local cache copy and queues the matching action. A cancelled check
     * queues nothing, a failure queues a snackbar, and a success queues an install for APK files
     * or a view for any other type.
     */
    private fun openFile(beeFile: BeeFile) {
        launchOnIO {
            val action: UiAction? = when (val result = checkCache(beeFile)) {
                is DownloadCacheResult.Canceled -> {
                    null
                }

                is DownloadCacheResult.Failed -> {
                    // A missing file gets its own message; any other exception falls back to the
                    // generic open-failure text.
                    val message = if (result.e is FileNotFoundException) {
                        resourceRepository.getString(R.string.error_file_not_found)
                    } else {
                        resourceRepository.getString(R.string.snackbar_open_file_failed)
                    }
                    UiAction.ShowSnackbar(SnackbarState.SimpleMessage(SNACKBAR_KEY_OPEN_FILE, message))
                }

                is DownloadCacheResult.Successful -> {
                    if (beeFile.fileType == BeeFile.FileType.Apk) {
                        UiAction.InstallApk(result.cacheFileUri)
                    } else {
                        UiAction.ViewFile(result.cacheFileUri)
                    }
                }
            }
            if (action != null) {
                addAction(action)
            }
        }
    }

    /**
     * If any photo in the list involves a merge photo, the file-type sheet is shown with the Share
     * action attached and nothing is shared yet. A mixed list that getBeeFileList rejects does
     * nothing at all.
     */
    fun shareFiles(dataList: List<Any>) {
        launchOnIO {
            if (shouldShowSelectMergePhotoFileTypeSheet(dataList)) {
                showSelectMergePhotoFileTypeSheet(dataList as List<BeePhoto>, SelectMergePhotoFileTypeState.Action.Share)
                return@launchOnIO
            }

            val beeFileList = getBeeFileList(dataList) ?: return@launchOnIO
            if (beeFileList.size == 1) {
                // One file is shared with its own name and MIME type. Zero or several files take
                // the multi-file path, where an empty list ends in the failure snackbar.
                shareFile(beeFileList.first())
            } else {
                shareFilesWithBeeFileList(beeFileList)
            }
            // shareFile and shareFilesWithBeeFileList launch their own coroutines, so selection
            // mode is switched off without waiting for the cache checks to finish.
            addAction(UiAction.DisableSelectionMode)
        }
    }

    private fun shareFile(beeFile: BeeFile) {
        launchOnIO {
            // Runs the same cache check as openFile, but a success becomes a single-file share
            // action and failures use the share-specific snackbar key.
            val action = when (val result = checkCache(beeFile)) {
                is DownloadCacheResult.Canceled -> {
                    null
                }

                is DownloadCacheResult.Failed -> {

                    val message = if (result.e is FileNotFoundException) {
                        resourceRepository.getString(R.string.error_file_not_found)
                    } else {
                        resourceRepository.getString(R.string.snackbar_share_file_failed)
                    }
                    UiAction.ShowSnackbar(SnackbarState.SimpleMessage(SNACKBAR_KEY_SHARE_FILE, message))
                }

                is DownloadCacheResult.Successful -> {
                    UiAction.ShareFile(beeFile.name, result.cacheFileUri, beeFile.mimeType)
                }
            }
            if (action != null) {
                addAction(action)
            }
        }
    }

    private fun shareFilesWithBeeFileList(beeFileList: List<BeeFile>) {
        launchOnIO {
            // Checks run one after another. Each result's beeFile is turned into a cache URI, and
            // files whose URI is null drop out; for example, three files with one null URI give a
            // two-entry list.
            val uriList = beeFileList.map { beeFile ->
                val result = checkCache(beeFile)
                getCacheFileUri(result.beeFile)
            }.filterNotNull()

            // When no file produced a URI, a single failure snackbar is shown instead of a share
            // action.
            if (uriList.isEmpty()) {
                val message = resourceRepository.getString(R.string.snackbar_share_file_failed)
                showSnackbar(SnackbarState.SimpleMessage(SNACKBAR_KEY_SHARE_FILES, message))
                return@launchOnIO
            }

            addAction(UiAction.ShareFiles(fileUriList = uriList, mimeType = getBeeFilesMimeType(beeFileList)))
            // A size mismatch means some files dropped out. The share still goes ahead with the
            // rest, and a toast reports the partial failure.
            if (beeFileList.size != uriList.size) {
                addAction(UiAction.ShowToast(resourceRepository.getString(R.string.snackbar_share_files_with_partial_failure)))
            }
        }

    }

    // Files of mixed types are shared with a wildcard MIME type.
    private fun getBeeFilesMimeType(beeFiles: List<BeeFile>): String {
        // Needs a non-empty list; the only caller reaches it after at least one URI was found.
        // Files are compared by fileType only, so two files of the same fileType return the first
        // file's mimeType even if their own mimeType strings differ.
        val firstFile = beeFiles.first()
        val mimeType = firstFile.mimeType
        val fileType = firstFile.fileType
        beeFiles.forEach {
            if (it.fileType != fileType) {
                return "*/*"
            }
        }
        return mimeType
    }

    /**
     * Follows the same steps as shareFiles up to the list conversion, then records download tasks
     * for the background worker instead of sharing.
     */
    fun downloadFiles(dataList: List<Any>) {
        launchOnIO {
            if (shouldShowSelectMergePhotoFileTypeSheet(dataList)) {
                showSelectMergePhotoFileTypeSheet(dataList as List<BeePhoto>, SelectMergePhotoFileTypeState.Action.Download)
                return@launchOnIO
            }

            val beeFileList = getBeeFileList(dataList) ?: return@launchOnIO
            downloadFilesWithBeeFileList(beeFileList)
            addAction(UiAction.DisableSelectionMode)
        }
    }

    /**
     * Scanning stops at the first element that decides. A non-BeePhoto gives false, and a merge
     * photo, alone or as a live photo's image, gives true; an empty list or only plain photos give
     * false.
     */
    private fun shouldShowSelectMergePhotoFileTypeSheet(dataList: List<Any>): Boolean {
        dataList.forEach {
            if (it !is BeePhoto) {
                return false
            }

            if (it is BeePhoto.MergePhoto) {
                return true
            }

            if (it is BeePhoto.LivePhoto && it.image is BeePhoto.MergePhoto) {
                return true
            }
        }
        return false
    }

    private fun showSelectMergePhotoFileTypeSheet(
        beePhotosList: List<BeePhoto>,
        selectMergePhotoFileTypeAction: SelectMergePhotoFileTypeState.Action
    ) {
        // The state pairs the requested action with the photos; nothing is shared or downloaded
        // here.
        val selectMergePhotoFileTypeState = SelectMergePhotoFileTypeState(selectMergePhotoFileTypeAction, beePhotosList)
        addAction(UiAction.ShowSelectMergePhotoFileTypeSheet(selectMergePhotoFileTypeState))
    }

    /**
     * Returns the list as is when every item is a BeeFile, converts it when every item is a
     * BeePhoto, and returns null for any mix, which callers treat as a no-op. An empty list passes
     * the first test and comes back empty.
     */
    private fun getBeeFileList(dataList: List<Any>): List<BeeFile>? {
        return if (dataList.any { it !is BeeFile }) {
            if (dataList.any { it !is BeePhoto }) {
                return null
            }
            dataList.map { (it as BeePhoto).toBeeFile(fileHelperRepository) }
        } else {
            dataList as List<BeeFile>
        }
    }

    private fun downloadFilesWithBeeFileList(beeFileList: List<BeeFile>) {
        launchOnIO {
            // One random group ID ties together all tasks from this request, so
            // handleDownloadFileWorkerProgress can later look up their combined result.
            val groupID = UUID.randomUUID().toString()
            val taskList = beeFileList.map {
                DownloadFileTask(
                    taskID = it.getTaskID().toString(),
                    groupID = groupID,
                    beeFile = it,
                    enqueuedTime = System.currentTimeMillis(),
                )
            }

            var successfulCount = 0
            var notEnqueuedCount = 0
            // A task whose ID is already stored is skipped and counted rather than inserted again.
            // For example, three files with one ID already stored give successfulCount 2 and
            // notEnqueuedCount 1.
            taskList.forEach { task ->
                if (isDownloadFileTaskExist(task.taskID)) {
                    notEnqueuedCount++
                    return@forEach
                }

                enqueueDownloadFileTask(task)
                successfulCount++
            }
            // Called even when every task was skipped; startDownloadFileWorker returns early by
            // itself when hasWorkRunningOrEnqueued reports the tag.
            startDownloadFileWorker()
            // The snackbar receives every task ID of the request, skipped ones included.
            showDownloadSnackbar(taskList.map { it.taskID }, notEnqueuedCount, successfulCount)
        }
    }

    fun deleteAction(uiAction: UiAction) {
        launchOnIO {
            viewModelState.update {
                // List minus removes only the first element equal to uiAction, so an identical
                // action queued twice needs two calls.
                val newList = it.actionList - uiAction
                it.copy(actionList = newList)
            }
        }
    }

    fun updateDontShowAgainNotificationDialog(dontShowAgain: Boolean) {
        launchOnIO {
            // Only persists the choice; appUiState reads the checkbox from
            // configRepository.dontShowAgainNotificationDialog, not from viewModelState.
            configRepository.saveNotificationDialogDontShowAgain(dontShowAgain)
        }
    }

    private suspend fun checkCache(beeFile: BeeFile): DownloadCacheResult {
        // A fresh check is built on every call and stored in the field before it runs. This lets
        // cancelDownloadCache reach it while this coroutine is suspended in the invoke below.
        checkToDownloadFileCache = CheckToDownloadFileCache(
            initialBeeFile = beeFile,
            coroutineScope = viewModelScope,
            pathRepository = pathRepository,
            filesRepository = filesRepository,
            fileHelperRepository = fileHelperRepository,
            onCollectDownloadFileState = { downloadCacheState ->
                viewModelState.update { old ->
                    val newState = downloadCacheState.toDownloadCacheState(file = beeFile)
                    // Receives both the previous and the new state, so it can detect entering and
                    // leaving Preparing.
                    checkDownloadCacheLoadingTime(old.downloadCacheState, newState)
                    old.copy(downloadCacheState = newState)
                }
            },
        )

        // Invoking the object suspends until the check yields Successful, Failed or Canceled.
        return checkToDownloadFileCache!!()
    }

    /**
     * Starts the slow-preparation timer only on the transition into Preparing and cancels it on
     * any other state. For example, None to Preparing starts it, Preparing to Preparing leaves it
     * running, and Preparing to Downloading cancels it.
     */
    private fun checkDownloadCacheLoadingTime(oldState: DownloadCacheState, newState: DownloadCacheState) {
        val oldIsDownloading = oldState is DownloadCacheState.Cache.Preparing
        val newIsDownloading = newState is DownloadCacheState.Cache.Preparing
        val startDownloading = !oldIsDownloading && newIsDownloading
        if (startDownloading) {
            startTimerToCheckDownloadCacheLoadingTime()
        }

        val stopDownloading = !newIsDownloading
        if (stopDownloading) {
            cancelTimer(CHECK_DOWNLOAD_CACHE_PREPARING_TIME_TIMER_KEY)
        }
    }

    private fun startDownloadFileWorker() {
        launchOnIO {
            // pruneWork asks WorkManager to drop finished work from its database before the tag is
            // checked.
            workManager.pruneWork()

            if (workManager.hasWorkRunningOrEnqueued("download_file_work")) {
                return@launchOnIO
            }

            val workRequest = OneTimeWorkRequestBuilder<DownloadFileWorker>()
                .addTag("download_file_work")
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            workManager.enqueue(workRequest)
        }
    }

    private fun getCacheFileUri(beeFile: BeeFile): Uri? {
        // May return null; shareFilesWithBeeFileList drops files whose URI is null.
        return pathRepository.getCacheFileUri(
            fileID = beeFile.fileID,
            versionID = beeFile.versionID,
            fileName = beeFile.name
        )
    }

    private suspend fun isDownloadFileTaskExist(taskID: String): Boolean {
        return downloadFileTaskRepository.getTask(taskID) != null
    }

    private suspend fun enqueueDownloadFileTask(downloadFileTask: DownloadFileTask) {
        downloadFileTaskRepository.insertTask(downloadFileTask)
    }

    private fun showDownloadSnackbar(taskIDList: List<String>, notEnqueuedCount: Int, successfulCount: Int) {
        // For example, 3 new and 0 skipped gives the plain downloading text with 3, and 2 new with
        // 1 skipped gives the downloading-and-skip text. With 0 new, only the skip text is shown,
        // as a SimpleMessage without task IDs; an empty request (0 and 0) gives the downloading
        // text with 0.
        val snackbarState = when {
            notEnqueuedCount == 0 -> {
                val message = resourceRepository.getString(R.string.snackbar_downloading_items, successfulCount)
                SnackbarState.DownloadStarted(SNACKBAR_KEY_DOWNLOAD_FILE, message = message, taskIDList = taskIDList)
            }

            successfulCount > 0 -> {
                val message = resourceRepository.getString(
                    R.string.snackbar_downloading_and_skip_items,
                    successfulCount,
                    notEnqueuedCount,
                )
                SnackbarState.DownloadStarted(SNACKBAR_KEY_DOWNLOAD_FILE, message = message, taskIDList = taskIDList)
            }

            else -> {
                val message = resourceRepository.getString(R.string.snackbar_skip_items)
                SnackbarState.SimpleMessage(SNACKBAR_KEY_DOWNLOAD_FILE, message)
            }
        }
        showSnackbar(snackbarState)
    }

    private fun showDownloadResultSnackbar(result: DownloadGroupResultEntity) {
        // No snackbar is shown when no message applies.
        val message = getDownloadResultSnackbarMessage(result) ?: return
        // Any failure switches to DownloadFailed, which carries the group's failed files.
        val snackbarState = if (result.failedCount == 0) {
            SnackbarState.DownloadSuccessful(key = SNACKBAR_KEY_DOWNLOADED_FILE, message = message)
        } else {
            SnackbarState.DownloadFailed(
                key = SNACKBAR_KEY_DOWNLOADED_FILE,
                message = message,
                beeFileList = result.failedBeeFileList
            )
        }
        showSnackbar(snackbarState)
    }

    private fun getDownloadResultSnackbarMessage(downloadResult: DownloadGroupResultEntity): String? {
        val successfulCount = downloadResult.successfulCount
        val failedCount = downloadResult.failedCount
        // For example, 0 failed gives the success text with the successful count, and 1 failed
        // with 0 successful gives the one-item text. 2 failed with 3 successful gives the
        // some-items text with 2, and 2 failed with 0 successful gives the all-items text.
        // Canceled tasks play no part in the choice, and null comes back only for a negative
        // failedCount.
        return when {
            failedCount == 0 -> resourceRepository.getString(R.string.snackbar_download_successful, successfulCount)
            failedCount == 1 && successfulCount == 0 -> {
                resourceRepository.getString(R.string.snackbar_download_failed_for_one_item)
            }

            failedCount > 0 && successfulCount != 0 -> {
                resourceRepository.getString(R.string.snackbar_download_failed_for_some_items, failedCount)
            }

            failedCount > 1 && successfulCount == 0 -> {
                resourceRepository.getString(R.string.snackbar_download_failed_for_all_items)
            }

            else -> null
        }
    }

    fun cancelDownloadFiles(taskIDList: List<String>) {
        launchOnIO {
            // The top task is read before any deletion, so its ID can still be matched after its
            // row is gone. IDs with no stored task are skipped.
            val topTask = downloadFileTaskRepository.getTopTask()
            taskIDList.forEach {
                val task = downloadFileTaskRepository.getTask(it) ?: return@forEach
                downloadFileTaskRepository.deleteTask(task)
            }

            // The worker's running cache check is stopped only when the task currently at the top
            // is among the cancelled IDs.
            if (topTask != null && taskIDList.contains(topTask.taskID)) {
                DownloadFileWorker.getCheckToDownloadFileCache(topTask.beeFile)?.cancel()
            }

            // Runs in every case, even when no ID matched.
            notifier.cancelDownloadingNotification()
        }
    }

    /**
     * Reacts only to progress flagged as a completed task that also carries a group ID, and
     * reports the group once every task in it has ended.
     */
    fun handleDownloadFileWorkerProgress(workInfo: WorkInfo) {
        launchOnIO {
            val progress = workInfo.progress
            val isTaskCompleted = progress.getBoolean("is_task_completed", false)
            if (!isTaskCompleted) {
                return@launchOnIO
            }

            val groupID = progress.getString("group_id") ?: return@launchOnIO
            val downloadResult = downloadFileTaskRepository.getDownloadGroupResult(groupID) ?: return@launchOnIO
            // Canceled tasks count as ended. For example, groupCount 3 with 1 successful, 1 failed
            // and 0 canceled adds up to 2, so nothing is shown yet; the next completion makes it 3
            // and the result snackbar appears.
            val completedCount = downloadResult.successfulCount + downloadResult.failedCount + downloadResult.canceledCount
            val isAllTaskFinished = downloadResult.groupCount == completedCount
            if (!isAllTaskFinished) {
                return@launchOnIO
            }
            showDownloadResultSnackbar(downloadResult)
        }
    }

    private fun addAction(action: UiAction) {
        // Actions are appended in order and stay in actionList until deleteAction removes them.
        viewModelState.update {
            it.copy(actionList = it.actionList + action)
        }
    }

    fun showSnackbar(snackbarState: SnackbarState) {
        // Wraps the state in a ShowSnackbar action, the same path every snackbar in this class
        // takes.
        addAction(UiAction.ShowSnackbar(snackbarState))
    }

    private fun startTimerToCheckDownloadCacheLoadingTime() {
        // After 15 * 1000 = 15000 ms the state is read again, and the toast appears only if it is
        // still Preparing.
        startTimer(CHECK_DOWNLOAD_CACHE_PREPARING_TIME_TIMER_KEY, 15 * 1000L) {
            val state = viewModelState.value.downloadCacheState
            if (state is DownloadCacheState.Cache.Preparing) {
                val message = resourceRepository.getString(R.string.snackbar_preparing_time_too_long)
                addAction(UiAction.ShowToast(message))
            }
        }
    }

    fun setSnackbarVisibility(isVisible: Boolean) {
        launchOnIO {
            viewModelState.update { it.copy(isSnackbarVisible = isVisible) }
        }
    }

    fun setSnackbarHeight(height: Int) {
        launchOnIO {
            viewModelState.update { it.copy(snackbarHeight = height) }
        }
    }

    /**
     * The snackbar keys tag each message with the operation that produced it; the timer key names
     * the slow-preparation timer in BaseViewModel's map.
     */
    companion object {
        private const val SNACKBAR_KEY_OPEN_FILE = "open_file"
        private const val SNACKBAR_KEY_SHARE_FILE = "share_file"
        private const val SNACKBAR_KEY_SHARE_FILES = "share_files"
        private const val SNACKBAR_KEY_DOWNLOAD_FILE = "download_file"
        private const val SNACKBAR_KEY_DOWNLOADED_FILE = "downloaded_file"
        private const val SNACKBAR_KEY_DOWNLOAD_CACHE_PREPARING_TIME = "check_download_cache_preparing_time"
        private const val CHECK_DOWNLOAD_CACHE_PREPARING_TIME_TIMER_KEY = "check_download_cache_preparing_time"
    }
}

/**
 * Maps each DownloadFileState to the cache state for the given file. Downloading passes its byte
 * counts through unchanged, and Failure keeps its exception.
 */
internal fun DownloadFileState.toDownloadCacheState(file: BeeFile): DownloadCacheState {
    return when (this) {
        is DownloadFileState.Preparing -> DownloadCacheState.Cache.Preparing(file)
        is DownloadFileState.Downloading -> DownloadCacheState.Cache.Downloading(
            file,
            bytesDoneLength,
            contentLength
        )
        is DownloadFileState.Finished.Success -> DownloadCacheState.Cache.Finished.Success(file)
        is DownloadFileState.Finished.Failure -> DownloadCacheState.Cache.Finished.Failure(
            file,
            e
        )
    }
}
