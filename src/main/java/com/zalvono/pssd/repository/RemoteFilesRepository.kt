/*
 * Wraps a remote files data source: list, info, folder, session and image-URL calls pass straight
 * through, and file downloads are turned into shared, cached state flows. Each download is keyed
 * by its destination path in a concurrent map. A callbackFlow reports progress, restarts a no-data
 * timer on every chunk, and checks length, file existence and hash before reporting success. Any
 * failure, including a timeout or a cancel, is reported as a Failure state. The map entry is
 * removed when the flow closes, when the timer fires or when the caller cancels, and that removal
 * is also what stops a running download.
 */
package com.zalvono.pssd.repository

import com.zalvono.pssd.datasource.FilesDataSource
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.get_session.GetSessionData
import com.zalvono.pssd.datasource.remote.team_folder.TeamFolderList
import com.zalvono.pssd.model.DownloadFileState
import com.zalvono.pssd.model.FileListModel
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.model.LoadParam
import com.zalvono.pssd.model.SortingRule
import com.zalvono.pssd.util.CountedStateFlow
import com.zalvono.pssd.util.FileUtils
import com.zalvono.pssd.util.Utils
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class RemoteFilesRepository(
    private val externalScope: CoroutineScope,
    private val filesDataSource: FilesDataSource
) : FilesRepository {
    /**
     * Holds one shared state flow per destination path. An entry means a download is in progress,
     * and removing it is how cancelDownloadFile, the timeout and flow completion tell the save
     * loop to stop.
     */
    private val downloadFileFlowCache = ConcurrentHashMap<String, CountedStateFlow<DownloadFileState>>()

    override suspend fun getRootFolderList(): NetworkResult<TeamFolderList> {
        return filesDataSource.getRootFolderList()
    }

    override suspend fun getFileList(
        folderFileID: String,
        loadParam: LoadParam,
        sortingRule: SortingRule
    ): NetworkResult<FileListModel> {
        return filesDataSource.getFileList(folderFileID, loadParam, sortingRule)
    }

    override suspend fun getFileInfo(fileID: String): NetworkResult<FileModel> {
        return filesDataSource.getFileInfo(fileID)
    }

    override suspend fun downloadFile(fileID: String, destinationFile: File, expectedHash: String): CountedStateFlow<DownloadFileState> {
        val flowCacheKey = createFlowCacheKey(destinationFile)
        // A second request for the same destination gets the existing flow, so its fileID and
        // expectedHash are ignored.
        downloadFileFlowCache[flowCacheKey]?.let {
            return it
        }

        // The download starts only once someone subscribes. Until then, subscribers see
        // Preparing.None.
        val stateFlow = downloadFile(flowCacheKey, fileID, destinationFile, expectedHash).stateIn(
            scope = externalScope,
            // Keep the upstream active for 5 seconds after the last subscriber leaves.
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = DownloadFileState.Preparing.None
        )
        val countedStateFlow = CountedStateFlow(stateFlow)

        downloadFileFlowCache[flowCacheKey] = countedStateFlow
        return countedStateFlow
    }

    override suspend fun getImageUrl(fileID: String, imageSize: ImageSize, isAnimated: Boolean, isOnlineConvertEnable: Boolean): String? {
        return filesDataSource.getImageUrl(fileID, imageSize, isAnimated, isOnlineConvertEnable)
    }

    override suspend fun getDownloadFileFlow(destinationFile: File): CountedStateFlow<DownloadFileState>? {
        val flowCacheKey = createFlowCacheKey(destinationFile)
        return downloadFileFlowCache[flowCacheKey]
    }

    override suspend fun isFileDownloading(destinationFile: File): Boolean {
        // The path is used directly, which matches createFlowCacheKey.
        return downloadFileFlowCache.containsKey(destinationFile.path)
    }

    override suspend fun createFolder(folderID: String, path: String): NetworkResult<FileModel> {
        return filesDataSource.createFolder(folderID, path)
    }

    override suspend fun getSession(): NetworkResult<GetSessionData> {
        return filesDataSource.getSession()
    }

    private fun createFlowCacheKey(destinationFile: File): String {
        return destinationFile.path
    }

    /**
     * Sends OpeningConnection, then Downloading for each chunk, then exactly one Finished state.
     * Every exception thrown inside the try, including the cancel check's CancellationException,
     * becomes Finished.Failure.
     */
    private fun downloadFile(flowCacheKey: String, fileID: String, destinationFile: File, expectedHash: String): Flow<DownloadFileState> = callbackFlow {
        var downloadingTimeoutTimerJob: Job? = null
        try {
            trySend(DownloadFileState.Preparing.OpeningConnection)

            val response = filesDataSource.downloadFile(fileID)
            // A non-successful response is reported as a Failure by the catch below.
            if (!response.isSuccessful) {
                throw IllegalStateException("Request fail.")
            }

            val response_body = response.body()

            // Prepare for data checking
            var totalBytesRead: Long = 0
            var totalBytesToRead: Long = 0

            // Downloading
            FileUtils.saveFile(response_body, destinationFile.toString()) { bytesRead, contentLength ->
                if (!downloadFileFlowCache.containsKey(flowCacheKey)) {
                    // Raised after cancelDownloadFile or the timer has removed the entry. It
                    // aborts saveFile on its next progress call.
                    throw CancellationException("Be canceled, the StateFlow of downloading file is not in the cache.")
                }

                totalBytesRead = bytesRead
                totalBytesToRead = contentLength
                trySend(DownloadFileState.Downloading(bytesRead, contentLength))

                // Setup timer
                downloadingTimeoutTimerJob = checkDownloadingTimeout(downloadingTimeoutTimerJob, flowCacheKey)
            }
            // Stops the last timer so it cannot report a timeout after the file has been saved.
            downloadingTimeoutTimerJob?.cancel()

            // Data check
            if (totalBytesRead != totalBytesToRead) {
                throw IllegalStateException("The server's response is not of the expected length.")
            }

            if (!destinationFile.exists()) {
                throw IllegalStateException("After downloading, the destination file is not exists.")
            }

            if (isUnexpectedHash(expectedHash, destinationFile)) {
                throw IllegalStateException("Unexpected hash.")
            }
            trySend(DownloadFileState.Finished.Success)
        } catch (exception: Exception) {
            trySend(DownloadFileState.Finished.Failure(exception))
        }

        // Closing after the final state ends the flow for collectors. Because the channel is
        // already closed, awaitClose runs its block at once.
        channel.close()

        awaitClose {
            // Removing the entry lets a later downloadFile for the same path start a new download
            // instead of reusing the finished flow.
            downloadFileFlowCache.remove(flowCacheKey)
        }
    }

    override suspend fun cancelDownloadFile(destinationFile: File) {
        // Only drops the entry. The running save notices on its next progress callback and ends
        // with a Failure.
        downloadFileFlowCache.remove(destinationFile.path)
    }

    private fun ProducerScope<DownloadFileState>.checkDownloadingTimeout(
        downloadingTimeoutTimerJob: Job?,
        flowCacheKey: String
    ): Job {
        // Reset timer
        downloadingTimeoutTimerJob?.cancel()
        // Runs in the producer's scope, so the timer is cancelled along with the flow.
        return launch {
            delay(DOWNLOADING_TIMEOUT)
            this@checkDownloadingTimeout.trySend(DownloadFileState.Finished.Failure(TimeoutException("Hasn't received streaming data for a while")))
            // Closing the channel ends the flow for collectors. The removal below then makes any
            // later progress callback throw.
            this@checkDownloadingTimeout.channel.close()
            downloadFileFlowCache.remove(flowCacheKey)
        }
    }

    private fun isUnexpectedHash(expectedHash: String, destinationFile: File): Boolean {
        // An empty expected hash skips verification, so the download counts as matching.
        if (expectedHash.isEmpty()) {
            // Without an expected hash, there is nothing to compare against.
            return false
        }

        val downloadedFileHash = Utils.getMD4Hash(destinationFile)
        // Exact string comparison, so any difference in case or format counts as a mismatch.
        return downloadedFileHash != expectedHash
    }

    companion object {
        /**
         * Counted from the latest progress callback, not from the start of the download.
         */
        private const val DOWNLOADING_TIMEOUT = 15000L // 15s
    }
}
