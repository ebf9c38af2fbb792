/*
 * Exposes the upload queue to the screen as one StateFlow by combining the shared
 * UploadTaskQueue's task list, its pause flag and a stored notification-dialog preference. On each
 * emission it counts tasks by status, picks a queue state, computes progress, remembers the latest
 * processing task and sorts tasks by status priority. User actions go straight to the shared
 * queue, and one-shot navigation events are sent through a SingleLiveData.
 */
package com.zalvono.pssd.ui.upload

import android.app.Application
import androidx.lifecycle.viewModelScope
import coil.ImageLoader
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.util.SingleLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class UploadQueueViewModel(
    private val configRepository: ConfigRepository
) : BaseViewModel(), KoinComponent {

    private val uploadTaskQueue: UploadTaskQueue by inject()
    val fileHelperRepository: FileHelperRepository by inject()
    val application: Application by inject()
    val thumbnailImageLoader: ImageLoader = get(named("thumbImageLoader"))


    /**
     * Starts as the empty processing task and is only replaced when an emission contains a
     * Processing task, so once the queue finishes it still holds the last one seen.
     */
    private var lastProcessingTask: UploadTask = UploadTask.createEmptyProcessingTask()

    /**
     * Eagerly starts collecting in viewModelScope as soon as the ViewModel is built, so the state
     * is kept current even with no collectors; until the first combine emission, the default
     * NoTasks state is shown.
     */
    val viewModelState: StateFlow<UploadQueueViewModelState> = combine(
        uploadTaskQueue.taskQueue,
        uploadTaskQueue.isPaused,
        configRepository.dontShowAgainNotificationDialog
    ) { uploadTaskQueue, isPaused, dontShowAgainNotificationDialog ->
        val hasProcessingOrWaitingTask =
            this.uploadTaskQueue.taskQueue.value.find { it.status is TaskStatus.Processing || it.status is TaskStatus.Waiting } != null
        // The lambda parameter shadows the queue's name, so the check above reads the queue's
        // current value through the property instead.
        createUploadQueueViewModelState(
            uploadTasks = uploadTaskQueue,
            isPaused = isPaused,
            hasProcessingOrWaitingTask = hasProcessingOrWaitingTask,
            dontShowAgainNotificationDialog = dontShowAgainNotificationDialog
        )
    }.stateIn(
        scope = viewModelScope,
        initialValue = createDefaultUploadQueueViewModelState(lastProcessingTask),
        started = SharingStarted.Eagerly
    )

    private val uiActionLiveData = SingleLiveData<UiAction>()

    fun getUiActionLiveData() = uiActionLiveData

    private fun onActionEvent(action: UiAction) {
        uiActionLiveData.value = action
    }

    fun pauseUpload() {
        uploadTaskQueue.pauseTask()
    }

    fun resumeUpload() {
        uploadTaskQueue.resumeTask()
    }

    fun cancelAllTask() {
        uploadTaskQueue.removeTasks()
    }

    fun removeTask(uploadTask: UploadTask) {
        uploadTaskQueue.removeTask(uploadTask)
    }

    /**
     * Clears finished tasks only when the queue reports it is done, removing completed tasks
     * before failed ones, on the IO dispatcher.
     */
    fun checkToClearCompletedAndFailedTasks() {
        viewModelScope.launch(Dispatchers.IO) {
            if (uploadTaskQueue.isDone()) {
                uploadTaskQueue.removeCompletedTasks()
                uploadTaskQueue.removeFailedTasks()
            }
        }
    }

    fun onBackClick() {
        onActionEvent(UiAction.GoBack)
    }

    fun tryUploadFailedTask() {
        uploadTaskQueue.retryFailedTasks()
    }


    private fun getUiState(
        taskCount: Int,
        processingOrWaitingTaskCount: Int,
        failedTaskCount: Int,
        isPaused: Boolean,
    ): UploadQueueState {
        // Order matters: an empty list wins, then any Processing or Waiting task, and the pause
        // flag is only consulted then. Example: 3 tasks, none processing or waiting and 1 failed
        // gives Completed.Failed; the same with 0 failed gives Completed.Successful.
        return when {
            taskCount == 0 -> UploadQueueState.NoTasks
            processingOrWaitingTaskCount > 0 -> if (isPaused) {
                UploadQueueState.Paused
            } else UploadQueueState.Processing
            else -> if (failedTaskCount > 0) UploadQueueState.Completed.Failed else UploadQueueState.Completed.Successful
        }
    }


    private fun createUploadQueueViewModelState(
        uploadTasks: List<UploadTask>,
        isPaused: Boolean,
        hasProcessingOrWaitingTask: Boolean,
        dontShowAgainNotificationDialog: Boolean
    ): UploadQueueViewModelState {
        val taskCount = uploadTasks.size
        val (completedTaskCount, failedTaskCount, processingOrWaitingTaskCount) = getDifferentStateTaskCount(
            uploadTasks
        )
        val state = getUiState(
            taskCount = taskCount,
            processingOrWaitingTaskCount = processingOrWaitingTaskCount,
            failedTaskCount = failedTaskCount,
            isPaused = isPaused
        )
        // Counts failed tasks as finished so progress still reaches 1 when some fail. Example: 4
        // tasks with 2 completed and 1 failed gives 3 / 4 = 0.75. Tasks whose status is none of
        // the four counted kinds add to the total but not to the finished count.
        val currentProgress =
            if (taskCount == 0) 0f else (completedTaskCount + failedTaskCount).toFloat() / taskCount

        val processingTask = uploadTasks.find { it.status is TaskStatus.Processing }
        if (processingTask != null) {
            lastProcessingTask = processingTask
        }

        return UploadQueueViewModelState(
            uploadQueueState = state,
            uploadTasks = uploadTasks.sortedBy { task -> task.status.priority },
            isPaused = isPaused,
            taskCount = uploadTasks.size,
            completedTaskCount = completedTaskCount,
            failedTaskCount = failedTaskCount,
            queueProgressPercent = currentProgress,
            lastProcessingTask = lastProcessingTask,
            shouldCheckNotificationPermission = hasProcessingOrWaitingTask,
            isNotificationDialogDontShowAgainCheckboxChecked = dontShowAgainNotificationDialog
        )
    }

    /**
     * Returns the counts as completed, failed, then processing or waiting, in the order the caller
     * destructures them; statuses outside these groups are not counted.
     */
    private fun getDifferentStateTaskCount(uploadTasks: List<UploadTask>): Triple<Int, Int, Int> {
        var completedTaskCount = 0
        var failedTaskCount = 0
        var processingOrWaitingTaskCount = 0
        uploadTasks.forEach { task ->
            when (task.status) {
                is TaskStatus.Completed -> {
                    completedTaskCount++
                }
                is TaskStatus.Failed -> {
                    failedTaskCount++
                }
                is TaskStatus.Processing, is TaskStatus.Waiting -> {
                    processingOrWaitingTaskCount++
                }
                else -> {}
            }
        }

        return Triple(completedTaskCount, failedTaskCount, processingOrWaitingTaskCount)
    }

    /**
     * Takes the last processing task as a parameter because it is called while the field
     * initializers run, when that field holds only the empty task.
     */
    private fun createDefaultUploadQueueViewModelState(lastProcessingTask: UploadTask) =
        UploadQueueViewModelState(
            uploadQueueState = UploadQueueState.NoTasks,
            uploadTasks = emptyList(),
            isPaused = false,
            taskCount = 0,
            completedTaskCount = 0,
            failedTaskCount = 0,
            queueProgressPercent = 0f,
            lastProcessingTask = lastProcessingTask,
            shouldCheckNotificationPermission = false,
            isNotificationDialogDontShowAgainCheckboxChecked = false
        )

    fun updateDontShowAgainNotificationDialog(dontShowAgain: Boolean) {
        launchOnIO {
            configRepository.saveNotificationDialogDontShowAgain(dontShowAgain)
        }

    }

    sealed class UiAction {
        object GoBack : UiAction()
    }
}
