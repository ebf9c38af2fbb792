/*
 * Takes shared URIs, checks pairing and GDPR consent, queues the URIs for upload and starts a
 * background upload job. beeDrop runs on IO. It raises the loading flag in viewModelState, chooses
 * one action, then writes that action back and clears loading in a single step, and uiState maps
 * this state to screen state. Every failed check or failed queueing becomes a confirm dialog. Only
 * a successful queueing yields NavigateToUploadQueue, which is also pushed to the separate
 * shareExtensionAction flow.
 */
package com.zalvono.pssd.ui.share_extension

import android.net.Uri
import androidx.lifecycle.viewModelScope
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.extension.hasWorkRunningOrEnqueued
import com.zalvono.pssd.model.UploadFileWay
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.ui.upload.UploadFileWorker
import com.zalvono.pssd.ui.upload.UploadTaskQueue
import com.zalvono.sylibx.applog.core.SyLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class ShareExtensionViewModel(
    private val resourceRepository: ResourceRepository,
    private val configRepository: ConfigRepository,
    private val uploadTaskQueue: UploadTaskQueue,
    private val workManager: WorkManager
) : BaseViewModel() {

    /**
     * Internal source of uiState; beeDrop changes the loading flag and the chosen action here.
     */
    private val viewModelState = MutableStateFlow(
        ViewModelState(
            isLoading = false,
            shareExtensionAction = ShareExtensionAction.None
        )
    )
    /**
     * Set only after a successful queueing and never set back to None in this class.
     */
    private val _shareExtensionAction = MutableStateFlow<ShareExtensionAction>(ShareExtensionAction.None)
    val shareExtensionAction = _shareExtensionAction.asStateFlow()

    /**
     * Started eagerly so uiState holds a value before anyone collects. Its first value comes from
     * the initial state: no progress and a hidden dialog.
     */
    val uiState = viewModelState
        .map(ViewModelState::toUiState)
        .stateIn(
            viewModelScope, SharingStarted.Eagerly,
            viewModelState.value.toUiState()
        )

    fun beeDrop(uris: List<Uri>) {

        launchOnIO {

            // Progress shows while the checks and the queueing run.
            viewModelState.update { it.copy(isLoading = true) }

            // Checks run in order, pairing first and then GDPR consent. The first failing check
            // picks the dialog, and nothing is queued.
            val shareExtensionAction = if (isPaired().not()) {
                ShareExtensionAction.ShowConfirmDialog(
                    resourceRepository.getString(R.string.err_require_main_app_paired_title),
                    resourceRepository.getString(R.string.err_require_main_app_paired_desc)
                )
            } else if (resourceRepository.isGDPRAgreed().not()) {
                ShareExtensionAction.ShowConfirmDialog(
                    resourceRepository.getString(R.string.err_require_main_app_determin_gdpr_title),
                    resourceRepository.getString(R.string.err_require_main_app_determin_gdpr_desc)
                )
            } else {

                // getResult turns the NetworkResult into a Result. On success the worker starts
                // and the result maps to navigation. On any other result the error is logged and
                // the connection-error dialog is used.
                getResult(
                    uploadTaskQueue.addTasks(
                        uris = uris,
                        destinationFolderID = "",
                        uploadFileWay = UploadFileWay.ShareExtension,
                        shouldIgnoreIfNoSession = true
                    )
                )
                    .onFailure {
                        SyLog.w("makeSureToCreateQuickDrop: error:$it")
                    }
                    .onSuccess {
                        // The worker start runs in its own coroutine, so the action is set without
                        // waiting for the enqueue.
                        startUploadFileWorker()
                    }
                    .map {
                        ShareExtensionAction.NavigateToUploadQueue
                    }
                    .getOrElse {
                        ShareExtensionAction.ShowConfirmDialog(
                            resourceRepository.getString(R.string.connection_error_title),
                            resourceRepository.getString(R.string.connection_error_description)
                        )
                    }
            }

            // Loading and action change in one update, so the UI never sees progress cleared
            // before the action arrives.
            viewModelState.update {
                it.copy(
                    isLoading = false,
                    shareExtensionAction = shareExtensionAction
                )
            }

            // Dialogs reach the screen through uiState; only navigation also goes to the separate
            // flow.
            if(shareExtensionAction is ShareExtensionAction.NavigateToUploadQueue) {
                _shareExtensionAction.value = ShareExtensionAction.NavigateToUploadQueue
            }
        }
    }

    /**
     * Paired means configRepository reports a stored config.
     */
    private suspend fun isPaired(): Boolean = configRepository.haveConfig()

    /**
     * Any non-Success result becomes a failure carrying the result's string form, which the
     * onFailure log prints.
     */
    private fun getResult(result: NetworkResult<*>): Result<Unit> =
        if (result is NetworkResult.Success) {
            Result.success(Unit)
        } else {
            Result.failure(Exception(result.toString()))
        }

    private fun startUploadFileWorker() {
        launchOnIO {

            // pruneWork removes finished work from WorkManager's records before the tag is
            // checked.
            workManager.pruneWork()

            // Returns without enqueueing when work with this tag is already running or enqueued,
            // so repeated shares do not stack upload jobs.
            if (workManager.hasWorkRunningOrEnqueued("upload_file_work")) {
                return@launchOnIO
            }

            // The job is requested as expedited. If the expedited quota is used up,
            // RUN_AS_NON_EXPEDITED_WORK_REQUEST lets it run as normal work instead of failing.
            val uploadWorkRequest: WorkRequest =
                OneTimeWorkRequest.Builder(UploadFileWorker::class.java)
                    .addTag("upload_file_work")
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()

            workManager.enqueue(uploadWorkRequest)
        }
    }

}
