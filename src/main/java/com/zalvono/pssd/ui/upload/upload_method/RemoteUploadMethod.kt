/*
 * Runs one upload task in the injected coroutine scope. It rejects the task up front when the
 * connection is known to be down, then calls the repository's quick-drop backup upload and
 * forwards its preparing and progress callbacks to the listener. A network result is turned into
 * success or into a failed status by getTaskStatus. Thrown exceptions are sorted by the catch
 * chain and getFailed. The returned Job lets the caller cancel the upload, which reports cancel
 * unless the cancellation was caused by a missing network.
 */
package com.zalvono.pssd.ui.upload.upload_method

import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.exception.DeviceStorageUnavailableException
import com.zalvono.pssd.exception.NoNetworkCapabilityException
import com.zalvono.pssd.extension.isBeeDriveEndOfStreamException
import com.zalvono.pssd.extension.isFileNameTooLongException
import com.zalvono.pssd.extension.typeAndMessage
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.ui.upload.TaskStatus
import com.zalvono.pssd.ui.upload.TaskStatusFailedCause
import com.zalvono.pssd.ui.upload.UploadTask
import com.zalvono.pssd.util.ConnectionLiveData
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.syhttp3.requestBody.SyRequestBody
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RemoteUploadMethod(
    private val pssdRepository: PSSDRepository,
    private val connectionLiveData: ConnectionLiveData,
    private val coroutineScope: CoroutineScope,
) : UploadMethod {
    /**
     * The coroutine is launched in the injected scope, not the caller's, so this returns the Job
     * as soon as it is launched and the caller can later cancel it.
     */
    override suspend fun doUploadTask(uploadTask: UploadTask, uploadListener: UploadMethod.Listener): Job =
        coroutineScope.launch {
            try {
                // An unknown connection state (null) is treated as connected
                if (connectionLiveData.value == false) {
                    // This is thrown inside the try, so the matching catch below reports
                    // NoNetworkCapability and the repository is never called.
                    throw NoNetworkCapabilityException()
                }
                when (
                    val fileModelResult = pssdRepository.doBackupFileUploadQuickDrop(
                        uri = uploadTask.fileUri,
                        destinationFolderID = uploadTask.destinationFolderID,
                        uploadFileWay = uploadTask.uploadFileWay,
                        beeProgressListener = SyRequestBody.ProgressListener { bytesWritten, totalSize, isComplete ->
                            launch {
                                // A child coroutine is needed because the progress callback is not
                                // a suspend function but the listener method is. Being a child,
                                // each pending progress delivery is cancelled along with the
                                // returned Job.
                                uploadListener.uploading(bytesWritten, totalSize, isComplete)
                            }
                        },
                        onPreparingCallback = {
                            uploadListener.preparing()
                        }
                    )
                ) {
                    is NetworkResult.Success -> uploadListener.success()
                    is NetworkResult.Failure -> uploadListener.failed(getTaskStatus(fileModelResult))
                }
            } catch (e: CancellationException) {
                // A cancellation whose cause is NoNetworkCapabilityException is reported as a
                // network failure. Any other cancellation, such as a plain cancel on the returned
                // Job, is reported as cancel.
                if (e.cause is NoNetworkCapabilityException) {
                    uploadListener.failed(TaskStatus.Failed.NoNetworkCapability)
                } else {
                    uploadListener.cancel()
                }
            } catch (e: DeviceStorageUnavailableException) {
                uploadListener.failed(TaskStatus.Failed.LocalSpaceFull)
            } catch (e: NoNetworkCapabilityException) {
                uploadListener.failed(TaskStatus.Failed.NoNetworkCapability)
            } catch (e: Exception) {
                // End-of-stream exceptions are only logged as a warning here. They still fall
                // through to the same failure mapping as every other exception.
                if (e.isBeeDriveEndOfStreamException()) SyLog.w("unexpected end of stream ex: ${e.typeAndMessage()}")
                uploadListener.failed(getFailed(e))
            }
        }

    /**
     * HTTP errors carry no code or message, and a failure carrying an exception is blamed on the
     * local side. An API error whose code converts to 1034 becomes FilePathTooLong, and any other
     * code becomes UndefinedReason; both keep the remote code and message.
     */
    private fun getTaskStatus(failure: NetworkResult.Failure<FileModel>): TaskStatus.Failed =
        when (failure) {
            is NetworkResult.Failure.HttpError -> TaskStatus.Failed.UndefinedReason(TaskStatusFailedCause.FromRemote(null, null))

            is NetworkResult.Failure.ApiError -> {
                // A null code makes the left side null, which never equals the constant, so the
                // failure falls to UndefinedReason.
                if (failure.webApiErrorCode?.toInt() == PSSD_FILE_ID_IS_EXCEED) {
                    TaskStatus.Failed.FilePathTooLong(
                        TaskStatusFailedCause.FromRemote(
                            failure.webApiErrorCode,
                            failure.webApiErrorMessage
                        )
                    )
                } else {
                    TaskStatus.Failed.UndefinedReason(
                        TaskStatusFailedCause.FromRemote(
                            failure.webApiErrorCode,
                            failure.webApiErrorMessage
                        )
                    )
                }
            }

            is NetworkResult.Failure.Exception -> TaskStatus.Failed.UndefinedReason(TaskStatusFailedCause.InLocal(failure.exception))
        }

    /**
     * Both outcomes wrap the same local cause, and only a file-name-too-long exception is upgraded
     * to FilePathTooLong.
     */
    private fun getFailed(exception: Exception) =
        TaskStatusFailedCause.InLocal(exception).let { reason ->
            if (exception.isFileNameTooLongException()) TaskStatus.Failed.FilePathTooLong(reason)
            else TaskStatus.Failed.UndefinedReason(reason)
        }

    companion object {
        /**
         * This is the remote API error code that getTaskStatus maps to FilePathTooLong.
         */
        private const val PSSD_FILE_ID_IS_EXCEED = 1034
    }
}
