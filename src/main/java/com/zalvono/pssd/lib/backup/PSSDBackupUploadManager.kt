/*
 * Uploads one queued backup task to the remote drive and turns every outcome into a
 * PhotoBackupResult. doPhotoBackup wraps photoBackup, which runs on a blocking coroutine and works
 * in this order: it resolves the destination path; prepare checks for a pending pause, records the
 * current task, copies the source into a cache file and checks whether the remote file exists;
 * then the file is uploaded. handlePhotoBackupResponse throws on failed responses, so a single
 * catch maps every failure through convertExceptionToPhotoBackupResult, and backupRetryHelper gets
 * the last word on each result. Observers are notified through a LiveData after each task and on
 * cancel.
 */
package com.zalvono.pssd.lib.backup

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.base.WebApiError
import com.zalvono.pssd.datasource.remote.exceptions.HttpErrorException
import com.zalvono.pssd.datasource.remote.exceptions.RemoteFileExistsException
import com.zalvono.pssd.datasource.remote.exceptions.UnexpectedUnknownException
import com.zalvono.pssd.datasource.remote.exceptions.WebApiErrorException
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.exception.BeeDrivePauseException
import com.zalvono.pssd.exception.DeviceStorageUnavailableException
import com.zalvono.pssd.exception.OpenInputStreamNullException
import com.zalvono.pssd.extension.isBeeDriveEndOfStreamException
import com.zalvono.pssd.extension.post
import com.zalvono.pssd.extension.typeAndMessage
import com.zalvono.pssd.model.FileModel
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.syphotobackup.core.BackupResult
import com.zalvono.syphotobackup.core.BackupUploadManager
import com.zalvono.syphotobackup.db.BackupQueueTable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ProtocolException
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent

class PSSDBackupUploadManager(
    val context: Context,
    val pssdRepository: PSSDRepository,
    val backupStatusManager: BackupStatusManager
) : BackupUploadManager(), KoinComponent {

    /**
     * Consulted only for unexpected end-of-stream I/O failures, keyed by the task's URI string and
     * the cache file length; its count is cleared only through resetRetryCount.
     */
    private val retryHelper: RetryHelper = RetryHelper()
    /**
     * Every result, success or failure, passes through this helper before being returned;
     * setRetryEnable switches its retry behaviour.
     */
    private val backupRetryHelper: BackupRetryHelper = BackupRetryHelper()

    private val backupEventNotifyNotifier = BackupEventNotifier()
    /**
     * Set in prepare and never cleared, so it keeps describing the last task that reached prepare
     * even after that task ends.
     */
    private var isCurrentTaskVideo = false

    fun setRetryEnable(enable: Boolean) {
        if (enable) {
            backupRetryHelper.enableRetry()
        } else {
            backupRetryHelper.disableRetry()
        }
    }

    fun observeBackupEvent(lifecycleOwner: LifecycleOwner, observer: Observer<Unit>) {
        backupEventNotifyNotifier.observe(lifecycleOwner, observer)
    }

    override fun doPhotoBackup(backupTaskTable: BackupQueueTable): PhotoBackupResult {
        SyLog.i("====== Start ${backupTaskTable.fileName} ======")
        val result = photoBackup(backupTaskTable)
        SyLog.i("\tresult : ${result.result}, ${result.errorCode}")
        if (result.result != BackupResult.SUCCESS) {
            SyLog.i("\terror : ${result.exception?.javaClass?.simpleName}, ${result.exception?.message}")
        }
        SyLog.i("------ End ${backupTaskTable.fileName} -------")
        // Runs for every task that gets a result back from photoBackup, whether it succeeded or
        // failed.
        backupEventNotifyNotifier.notifyEvent()
        return result
    }

    private fun photoBackup(backupTaskTable: BackupQueueTable): PhotoBackupResult {
        // runBlocking bridges the suspend prepare into this synchronous override and blocks the
        // calling thread until the upload finishes.
        return runBlocking {
            // Declared outside the try so catch and finally can see it; it stays null when a
            // failure happens before prepare returns.
            var cacheFile: File? = null
            try {
                val sourceFullPath = backupTaskTable.path
                val sourceUri = backupTaskTable.uri
                val modifiedTime = backupTaskTable.getATMTime(context).modifiedTime

                val destPath = pssdRepository.getDestinationPath(sourceFullPath, sourceUri, modifiedTime)

                cacheFile = prepare(backupTaskTable, destPath)

                val uploadResult = pssdRepository.uploadFile(cacheFile, sourceUri, destPath, modifiedTime)
                // Returns only on success; any failure response is thrown and handled by the catch
                // below.
                handlePhotoBackupResponse(uploadResult)
            } catch (e: Exception) {
                convertExceptionToPhotoBackupResult(e, backupTaskTable, cacheFile)
            } finally {
                // The finally does not change the value of the try or catch expression. If prepare
                // fails after copying, cacheFile is still null here, which is why prepare deletes
                // its own copy.
                cacheFile?.delete()
            }.let { photoBackupResult ->
                backupRetryHelper.handleResultAction(photoBackupResult)
            }
        }
    }

    private fun convertExceptionToPhotoBackupResult(
        e: Exception,
        backupTaskTable: BackupQueueTable,
        cacheFile: File?
    ): PhotoBackupResult {
        // Branch order matters because the first match wins. FileNotFoundException and
        // ProtocolException are both IOExceptions, so the FileNotFoundException branch has to come
        // before the generic IOException one.
        return when (e) {
            is BeeDrivePauseException -> PhotoBackupResultProvider.pausedByPending
            is FileNotFoundException -> PhotoBackupResultProvider.createDefault(BackupResult.PHOTOBACKUP_FILE_NOT_EXIST)
            is OpenInputStreamNullException -> PhotoBackupResultProvider.unknown
            is DeviceStorageUnavailableException -> PhotoBackupResultProvider.retry
            is RemoteFileExistsException -> PhotoBackupResultProvider.success
            is HttpErrorException -> getBeeBackupResultFromHttpError(e.statusCode)
            is WebApiErrorException -> getBeeBackupResultFromWebApiError(e.webApiError)
            is UnexpectedUnknownException -> PhotoBackupResultProvider.unknown
            is ProtocolException, is IOException -> {
                SyLog.w("doPhotoBackupUri: ${e.typeAndMessage()} ${pssdRepository.getBeeDriveConnectionDetails()}")

                when {
                    e.isBeeDriveEndOfStreamException() -> {
                        SyLog.w("unexpected end of stream ex: ${e.typeAndMessage()}")
                        // When the stream ends during upload, the retry decision depends on this
                        // URI and the cache file's length; a null cache file counts as length 0.
                        if (shouldRetry(backupTaskTable, cacheFile)) {
                            PhotoBackupResultProvider.retry
                        } else {
                            PhotoBackupResultProvider.unknown
                        }
                    }
                    else -> {
                        PhotoBackupResultProvider.unknown
                    }
                }
            }
            else -> {
                SyLog.w("doPhotoBackupUri: ${e.typeAndMessage()} ${pssdRepository.getBeeDriveConnectionDetails()}")
                PhotoBackupResultProvider.unknown
            }
        }
    }

    /**
     * Throws instead of returning a flag, so a pause goes through the same catch and becomes
     * pausedByPending.
     */
    private fun checkBackupPending() {
        if (backupStatusManager.isBackupPending()) {
            throw BeeDrivePauseException()
        }
    }

    private suspend fun prepare(
        backupTaskTable: BackupQueueTable,
        destPath: String
    ): File {
        checkBackupPending()
        // Recorded before the copy, so a task whose copy fails is still the current task.
        backupStatusManager.setCurrentBackupTask(backupTaskTable)
        isCurrentTaskVideo = backupTaskTable.source.isVideo()

        val sourceUri = backupTaskTable.uri

        val cacheFile = pssdRepository.copyCacheFile(backupTaskTable.fileName, sourceUri)
        // Runs after the copy, so a file already at the destination leaves a cache file, which is
        // deleted here before the exception is rethrown.
        try {
            // A file already at the destination arrives as RemoteFileExistsException and is
            // counted as success.
            pssdRepository.checkRemoteFileExists(destPath, cacheFile)
        } catch (e: Exception) {
            cacheFile.delete()
            throw e
        }
        return cacheFile
    }

    private fun handlePhotoBackupResponse(result: NetworkResult<FileModel>): PhotoBackupResult {
        return when (result) {
            is NetworkResult.Success -> {
                PhotoBackupResultProvider.success
            }
            is NetworkResult.Failure.HttpError -> {
                SyLog.w("-> Photo Backup failed: HttpError, status code: ${result.statusCode}, message: ${result.message}, ${pssdRepository.getBeeDriveConnectionDetails()}")
                throw HttpErrorException(statusCode = result.statusCode)
            }
            is NetworkResult.Failure.ApiError -> {
                with(result) {
                    SyLog.w(
                        "-> Photo Backup failed: ApiError, error code: $webApiErrorCode, error message: $webApiErrorMessage, " +
                            pssdRepository.getBeeDriveConnectionDetails()
                    )
                    // A null API error code falls back to the UNKNOWN code, while webApiError is
                    // passed on for classification.
                    throw WebApiErrorException(webApiErrorCode ?: PhotoBackupErrorCode.UNKNOWN.code, webApiError)
                }
            }
            is NetworkResult.Failure.Exception -> {
                SyLog.w("-> Photo Backup failed: Exception, message: ${result.exception.message}, ${pssdRepository.getBeeDriveConnectionDetails()}")
                // The original exception only reaches the log; the thrown exception carries no
                // cause, so it always maps to unknown.
                throw UnexpectedUnknownException()
            }
        }
    }

    /**
     * Only two codes get their own result. For example, 507 gives noAvailableStorage, 400 gives
     * unknown, and any other code, such as 503, gives NETWORK_ERROR.
     */
    private fun getBeeBackupResultFromHttpError(responseHttpStatusCode: Int): PhotoBackupResult {
        return when (responseHttpStatusCode) {
            400 -> PhotoBackupResultProvider.unknown
            507 -> PhotoBackupResultProvider.noAvailableStorage
            else -> PhotoBackupResultProvider.createDefault(BackupResult.NETWORK_ERROR)
        }
    }

    /**
     * The checks run in order and the first true one wins; a null error fails all three and yields
     * API_ERROR.
     */
    private fun getBeeBackupResultFromWebApiError(responseWebApiError: WebApiError?): PhotoBackupResult {
        return if (responseWebApiError?.isNoAvailableStorage() == true) {
            PhotoBackupResultProvider.noAvailableStorage
        } else if (responseWebApiError?.isDriveErrorNameInvalid() == true) {
            PhotoBackupResultProvider.invalidName
        } else if (responseWebApiError?.isPathNameIssueErrorCode() == true) {
            PhotoBackupResultProvider.pathTooLong
        } else {
            PhotoBackupResultProvider.createDefault(BackupResult.API_ERROR)
        }
    }

    private fun shouldRetry(backupTaskTable: BackupQueueTable, cacheFile: File?): Boolean {
        return retryHelper.shouldRetry(
            backupTaskTable.uri.toString(),
            cacheFile?.length() ?: 0L
        )
    }

    /**
     * Clears only the end-of-stream counter; backupRetryHelper is not affected.
     */
    fun resetRetryCount() {
        retryHelper.resetCount()
    }

    override fun isCurrentTaskVideo() = isCurrentTaskVideo

    override fun cancelCurrentTask() {
        // Cancelling only notifies observers; it does not stop the running upload.
        backupEventNotifyNotifier.notifyEvent()
    }

    private class BackupEventNotifier {
        /**
         * Because the LiveData starts with a value, a newly added observer is called once when it
         * becomes active, even before any task has run.
         */
        private val onBackupEventLiveData = MutableLiveData(Unit)

        /**
         * Sends Unit through the post extension; observers learn only that something happened, not
         * what.
         */
        fun notifyEvent() = onBackupEventLiveData.post(Unit)

        fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Unit>) {
            onBackupEventLiveData.observe(lifecycleOwner, observer)
        }
    }
}
