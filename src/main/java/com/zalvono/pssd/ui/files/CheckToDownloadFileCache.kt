package com.zalvono.pssd.ui.files

import android.net.Uri
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.base.NonSuccessNetworkResultException
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.extension.unlockSafely
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.DownloadFileState
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.toBeeFile
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.util.Utils
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Be aware that one instance of CheckToDownloadFileCache only download one version of a file at the same time.
 */
class CheckToDownloadFileCache(
    private val initialBeeFile: BeeFile,
    private val coroutineScope: CoroutineScope,
    private val pathRepository: PathRepository,
    private val filesRepository: FilesRepository,
    private val fileHelperRepository: FileHelperRepository,
    private val onCollectDownloadFileState: (DownloadFileState) -> Unit,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : suspend () -> DownloadCacheResult {

    /**
     * The `BeeFile` built from the most recently retrieved file info, or null before any file info is retrieved.
     */
    private var _latestBeeFile: BeeFile? = null
    /**
     * Until file info arrives, this falls back to initialBeeFile, so cancel and the result may use
     * the initial ids.
     */
    private val latestBeeFile: BeeFile
        get() = _latestBeeFile ?: initialBeeFile

    private var collectDownloadFileStateJob: Job? = null

    private var state: DownloadFileState = DownloadFileState.Preparing.None

    internal val waitForCollectingLock = Mutex()

    override suspend fun invoke(): DownloadCacheResult {
        downloadCache(latestBeeFile)

        // The URI is built after downloadCache, so it uses the ids and version from the fetched
        // file info.
        return getDownloadCacheResult(
            cacheFileUri = pathRepository.getCacheFileUri(
                fileID = latestBeeFile.fileID,
                versionID = latestBeeFile.versionID,
                fileName = latestBeeFile.name,
            ),
            state = state,
        )
    }

    private fun hasCache(beeFile: BeeFile): Boolean {
        val cacheFile = pathRepository.getCacheFile(
            fileID = beeFile.fileID,
            versionID = beeFile.versionID,
            fileName = beeFile.name,
        )
        // A cache counts only when the file exists and its MD4 equals the server hash. A file at
        // the same path with different content is treated as missing.
        if (cacheFile.exists() && beeFile.hash == Utils.getMD4Hash(cacheFile)) {
            return true
        }
        return false
    }

    /**
     * @return
     * true: if there is a cache file for [latestBeeFile]
     * false: if there is no cache file
     */
    private suspend fun downloadCache(beeFile: BeeFile): Boolean {
        /**
         * Retrieve file info to ensure that file checksum is the latest.
         */
        var cacheFound = false

        // The first lock is taken before the job starts and is held until the job unlocks it once
        // it has finished, so a job that finishes at once still releases it. Every path that ends
        // this job has to release waitForCollectingLock, or invoke stays suspended on the second
        // lock below.
        waitForCollectingLock.lock()
        collectDownloadFileStateJob = launchOnIO {
            onCollectState(DownloadFileState.Preparing.GettingFileInfo)

            /**
             * To download file, fileHash is necessary.
             * So get file info before the download starts.
             */
            when (val networkResult = filesRepository.getFileInfo(
                fileID = beeFile.fileID,
            )) {
                is NetworkResult.Failure -> {
                    val fileInfoFailedState = getFileInfoFailedState(networkResult)
                    onCollectState(fileInfoFailedState)

                    waitForCollectingLock.unlockSafely()
                    return@launchOnIO
                    // This is the end of launchOnIO
                }
                is NetworkResult.Success -> {
                    val fileInfo = networkResult.data.toBeeFile(fileHelperRepository = fileHelperRepository)
                    _latestBeeFile = fileInfo
                }
                else -> throw NonSuccessNetworkResultException(networkResult)
            }

            if (hasCache(latestBeeFile)) {
                cacheFound = true
                onCollectState(DownloadFileState.Finished.Success)

                waitForCollectingLock.unlockSafely()
                return@launchOnIO
                // This is the end of launchOnIO
            }
            val cacheFile = pathRepository.getCacheFile(
                fileID = latestBeeFile.fileID,
                versionID = latestBeeFile.versionID,
                fileName = latestBeeFile.name,
            )

            // A file that another download is still writing is left alone. A leftover file that
            // failed the hash check is removed so the download starts from empty.
            if (!filesRepository.isFileDownloading(destinationFile = cacheFile) && cacheFile.exists()) {
                /**
                 * Delete the invalid file that is not being downloaded.
                 */
                cacheFile.delete()
            }

            filesRepository
                .downloadFile(
                    fileID = latestBeeFile.fileID,
                    destinationFile = cacheFile,
                    expectedHash = latestBeeFile.hash,
                )
                .collect { state ->
                    onCollectState(state)

                    if (state is DownloadFileState.Finished) {
                        waitForCollectingLock.unlockSafely()
                        cacheFound = state is DownloadFileState.Finished.Success
                    }
                }
        }

        // The second lock suspends until the collecting job calls unlockSafely on a finished
        // state, on a file-info failure or on a cache hit, or until cancel releases it. cacheFound
        // is read only after that.
        return waitForCollectingLock.withLock {
            cacheFound
        }
    }

    private fun getFileInfoFailedState(
        networkResult: NetworkResult.Failure<FileModel>,
    ): DownloadFileState.Finished.Failure {
        val message = "Get file info failed, networkResult: $networkResult"
        val error = when (networkResult) {
            is NetworkResult.Failure.ApiError -> {
                // Web API error code 1003 becomes FileNotFoundException, and any other API error
                // becomes IllegalStateException.
                if (networkResult.webApiErrorCode == 1003) {
                    FileNotFoundException(message)
                } else {
                    IllegalStateException(message)
                }
            }
            is NetworkResult.Failure.Exception -> networkResult.exception
            is NetworkResult.Failure.HttpError -> IllegalStateException(networkResult.message)
        }
        return DownloadFileState.Finished.Failure(
            GetFileInfoException(
                message = message,
                cause = error,
            ),
        )
    }

    suspend fun cancel() {
        val cacheFile = pathRepository.getCacheFile(
            fileID = latestBeeFile.fileID,
            versionID = latestBeeFile.versionID,
            fileName = latestBeeFile.name,
        )

        // Cancel the download only if the download flow has exactly one collector.
        val needToCancelDownload = filesRepository
            .getDownloadFileFlow(destinationFile = cacheFile)
            ?.hasOneCollector() == true

        /**
         * stop collecting download progress and say we canceled
         */
        cancelCollecting(tempFile = cacheFile)

        // When other collectors share this download flow, only this instance stops listening, and
        // the shared download and its temp file are kept.
        if (!needToCancelDownload) return
        /**
         * actually cancel file
         */
        cancelDownloadingFile(tempFile = cacheFile)
    }

    private fun getDownloadCacheResult(cacheFileUri: Uri?, state: DownloadFileState): DownloadCacheResult {
        // The hash is checked again here, so even after Finished.Success a missing or altered file
        // becomes DownloadFailed.
        val hasCache = hasCache(latestBeeFile)
        return when {
            // A Failure state takes precedence over an existing cache file.
            state is DownloadFileState.Finished.Failure -> {
                getDownloadCacheResult(state.e)
            }
            (hasCache && cacheFileUri != null) -> {
                DownloadCacheResult.Successful(
                    beeFile = latestBeeFile,
                    cacheFileUri = cacheFileUri,
                )
            }
            else -> DownloadCacheResult.Failed.DownloadFailed(
                beeFile = latestBeeFile,
                e = IllegalStateException(
                    "Unexpected and Unknown exception, hasCache: $hasCache, cacheFileUri: ${cacheFileUri}, state: $state",
                ),
            )
        }
    }

    private fun getDownloadCacheResult(exception: Exception): DownloadCacheResult {
        return when (exception) {
            is CancellationException -> {
                // This matches the state that cancelCollecting reports.
                DownloadCacheResult.Canceled(beeFile = latestBeeFile)
            }
            is GetFileInfoException -> {
                DownloadCacheResult.Failed.GetFileInfoFailed(
                    beeFile = latestBeeFile,
                    e = exception.cause,
                )
            }
            else -> DownloadCacheResult.Failed.DownloadFailed(
                beeFile = latestBeeFile,
                e = exception,
            )
        }
    }

    private suspend fun cancelCollecting(tempFile: File) {
        /**
         * If there is no collecting job, only finish with a canceled state.
         */
        collectDownloadFileStateJob?.let {
            /**
             * Stop collecting download progress.
             */
            collectDownloadFileStateJob?.cancel().also {
                // Clearing the job means a second cancel skips straight to the canceled state.
                collectDownloadFileStateJob = null
            }
            val flow = filesRepository
                .getDownloadFileFlow(destinationFile = tempFile)

            flow?.onCancelCollecting()
        }

        // Finish with a canceled state and release whoever waits on the waitForCollectingLock.
        onCollectState(
            DownloadFileState.Finished.Failure(
                CancellationException("Be canceled, the job doesn't be collected."),
            ),
        )

        // The lock is released only while it is held, so a cancel arriving after the job has
        // finished does not unlock a free mutex.
        if (waitForCollectingLock.isLocked) {
            waitForCollectingLock.unlockSafely()
        }
    }

    internal fun onCollectState(newState: DownloadFileState) {
        // The first Finished state wins. A cancel after a success, or a late success after a
        // cancel, is not recorded or reported.
        if (state is DownloadFileState.Finished) {
            // If state is already finished, do not propagate.
            return
        }
        state = newState
        onCollectDownloadFileState(newState)
    }

    private suspend fun cancelDownloadingFile(tempFile: File) {
        filesRepository.cancelDownloadFile(destinationFile = tempFile)
        if (tempFile.exists()) {
            /**
             * Remove the partially downloaded file.
             */
            tempFile.delete()
        }
    }

    /**
     * The job runs in the caller's scope, so cancelling that scope also stops collection.
     */
    private fun launchOnIO(block: suspend CoroutineScope.() -> Unit): Job {
        return coroutineScope.launch(context = ioDispatcher, block = block)
    }
}

/**
 * Marks a failure to get file info before the download, so the result can tell it apart from a failed download.
 */
class GetFileInfoException(message: String, override val cause: Exception) : Exception(message, cause)
