/*
 * Keeps an observable list of upload tasks and uploads them one at a time, in list order, through
 * a single consumer coroutine on the IO dispatcher. Callers add tasks after a session check, then
 * a loop takes the first Waiting task, starts its asynchronous upload and waits on consumeTaskLock
 * until the upload's listener or a pause or remove call releases it. Status changes arrive through
 * markTask, which rewrites the task in the StateFlow list. Pause, resume, retry and remove calls
 * change the list, the pause flag and the lock. A lost connection fails whichever task is
 * Processing.
 */
package com.zalvono.pssd.ui.upload

import android.net.Uri
import androidx.lifecycle.asFlow
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.exception.NoNetworkCapabilityException
import com.zalvono.pssd.extension.unlockSafely
import com.zalvono.pssd.model.UploadFileWay
import com.zalvono.pssd.ui.upload.upload_method.RemoteUploadMethod
import com.zalvono.pssd.ui.upload.upload_method.UploadMethod
import com.zalvono.pssd.util.ConnectionLiveData
import com.zalvono.sylibx.applog.core.SyLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class UploadTaskQueue(
    private val pssdRepository: PSSDRepository,
    private val connectionLiveData: ConnectionLiveData
) {

    companion object {
        private const val TAG = "UploadTaskQueue"
    }

    /**
     * Each change sets a new list rather than mutating one, so collectors get a new snapshot; the
     * consumer uploads tasks in list order because it always takes the first Waiting task.
     */
    private val _taskQueue = MutableStateFlow<List<UploadTask>>(emptyList())
    val taskQueue: StateFlow<List<UploadTask>> = _taskQueue.asStateFlow()

    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()

    private val _isConsumingTask = MutableStateFlow(false)
    val isConsumingTask: StateFlow<Boolean> = _isConsumingTask.asStateFlow()

    private val uploadTaskCoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Emits true when no task is Waiting or Processing and no upload holds the consumer. There is
     * no distinctUntilChanged, so the same value can be emitted again whenever either source
     * changes. With replay 0, a new subscriber sees only later changes, and the combine keeps
     * running for 1 second after the last subscriber leaves.
     */
    val isDoneSharedFlow: SharedFlow<Boolean> = combine(
        taskQueue,
        isConsumingTask
    ) { taskQueueValue, isConsumingTaskValue ->
        taskQueueValue.none { uploadTask ->
            uploadTask.status is TaskStatus.Waiting || uploadTask.status is TaskStatus.Processing
        } && !isConsumingTaskValue
    }.shareIn(
        scope = uploadTaskCoroutineScope,
        started = SharingStarted.WhileSubscribed(stopTimeoutMillis = 1_000),
        replay = 0
    )

    private val uploadMethod: UploadMethod = RemoteUploadMethod(
        pssdRepository,
        connectionLiveData,
        uploadTaskCoroutineScope
    )
    private val consumeTaskLock = Mutex()

    /**
     * uploadTaskJob is the job of the current upload; pauseTask, removeTask, removeTasks and
     * failCurrentProcessingTask cancel it. isConsumerRunning is read and written only inside
     * synchronized(this).
     */
    private var consumeTaskJob: Job? = null
    private var uploadTaskJob: Job? = null
    private var isConsumerRunning = false

    init {
        observeNetworkCapability()
    }

    private fun getWaitingOrProcessingTasks() = _taskQueue.value.filter {
        it.status is TaskStatus.Waiting || it.status is TaskStatus.Processing
    }

    private fun getProcessingTasks() = _taskQueue.value.filter {
        it.status is TaskStatus.Processing
    }

    private fun getWaitingTasks() = _taskQueue.value.filter {
        it.status is TaskStatus.Waiting
    }

    /**
     * stateIn with Eagerly starts collecting at once in the queue's scope, and the returned
     * StateFlow is discarded. A true value is ignored, and each false value fails the first
     * Processing task, if there is one.
     */
    private fun observeNetworkCapability() {
        connectionLiveData.asFlow().onEach {
            if (it) {
                return@onEach
            }

            failCurrentProcessingTask(NoNetworkCapabilityException())
        }.stateIn(uploadTaskCoroutineScope, SharingStarted.Eagerly, false)
    }

    /**
     * The session check always runs first. When shouldIgnoreIfNoSession is false, the tasks are
     * queued whatever the result; when it is true, they are queued only on Success. In both cases
     * the session result is returned, so with true and an error, nothing is queued and the caller
     * gets the error.
     */
    suspend fun addTasks(
        uris: List<Uri>,
        destinationFolderID: String,
        uploadFileWay: UploadFileWay,
        shouldIgnoreIfNoSession: Boolean = false
    ): NetworkResult<*> {
        val networkResult = checkSession()
        when (shouldIgnoreIfNoSession) {
            false -> addTaskAndStartConsumer(uris, destinationFolderID, uploadFileWay)
            true -> {
                if (networkResult is NetworkResult.Success) {
                    addTaskAndStartConsumer(uris, destinationFolderID, uploadFileWay)
                }
            }
        }
        return networkResult
    }

    /**
     * Only the first emission of each flow is used. If getting the backup folder path is not a
     * Success, a session named "Drop" is created and that result is returned instead.
     */
    private suspend fun checkSession(): NetworkResult<*> {
        val folderPathNetworkResult = pssdRepository.getBackupFolderPathFromSession(true).first()
        if (folderPathNetworkResult is NetworkResult.Success) {
            return folderPathNetworkResult
        }

        return pssdRepository.createSession("Drop", true).first()
    }

    private suspend fun addTaskAndStartConsumer(
        uris: List<Uri>,
        destinationFolderID: String,
        uploadFileWay: UploadFileWay
    ) {
        // All tasks are appended before the consumer starts, so one consumer run sees the whole
        // batch.
        uris.forEach { fileUri -> addTask(fileUri, destinationFolderID, uploadFileWay) }
        consumerUploadTask()
    }

    private fun addTask(fileUri: Uri, destinationFolderID: String, uploadFileWay: UploadFileWay) {
        // update can run this lambda more than once under contention, so getFileName may be called
        // more than once for the same Uri.
        _taskQueue.update { originUploadTaskList ->
            val newUploadTaskList = originUploadTaskList.toMutableList()
            val fileName = pssdRepository.getFileName(fileUri)
            newUploadTaskList.add(
                UploadTask.createUploadTask(
                    fileUri,
                    fileName,
                    destinationFolderID,
                    uploadFileWay
                )
            )
            newUploadTaskList.toList()
        }
    }

    /**
     * Replaces the whole list directly; it neither starts the consumer nor touches the lock.
     */
    fun setTask(tasks: List<UploadTask>) {
        _taskQueue.value = tasks
    }

    /**
     * Returns early when the queue is paused, has nothing pending, or an upload already holds the
     * lock. The flag check and set inside synchronized must happen together so that two concurrent
     * callers cannot both launch a loop.
     */
    private suspend fun consumerUploadTask() {
        if (isPaused.value) {
            return
        }

        if (getWaitingOrProcessingTasks().isEmpty()) {
            return
        }

        if (consumeTaskLock.isLocked) {
            return
        }
        synchronized(this) {
            if (isConsumerRunning) {
                return
            }
            isConsumerRunning = true
        }

        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            Timber.tag(TAG).e(throwable)
        }

        // Only one consumer, to ensure queue is FIFO
        consumeTaskJob = uploadTaskCoroutineScope.launch(coroutineExceptionHandler) {
            // Only Waiting tasks are picked; a task left in Processing is never started again by
            // this loop.
            var uploadTask = getWaitingTasks().firstOrNull()
            while (uploadTask != null) {
                // pauseTask sets the flag before releasing the lock, so after the withLock below
                // returns, this check stops the loop before the next upload.
                if (isPaused.value) {
                    break
                }

                // The upload runs asynchronously, so this lock is taken before it starts and held
                // until success or failed, or until removeTask, pauseTask or removeTasks calls
                // unlockConsumer. Mutex is not reentrant, so the withLock below suspends until that
                // release, and the loop moves to the next task only after the current one ends.
                lockConsumer()
                doUploadTask(uploadTask)
                consumeTaskLock.withLock {
                    uploadTask = getWaitingTasks().firstOrNull()
                }
            }
            // The flag is cleared before the recheck. Tasks added while the loop was finishing saw
            // isConsumerRunning true and were skipped, so without the recheck they would stay
            // Waiting. When the queue is paused, the recursive call returns immediately.
            synchronized(this@UploadTaskQueue) {
                isConsumerRunning = false
            }
            if (getWaitingTasks().isNotEmpty()) {
                consumerUploadTask()
            }
        }
    }

    private suspend fun lockConsumer() {
        // First acquire consumeTaskLock,
        // second set _isConsumingTask to true which prevent firing an intermediate isDone event
        consumeTaskLock.lock()
        _isConsumingTask.value = true
    }

    private fun unlockConsumer() {
        // First unlock consumeTaskLock, then set _isConsumingTask to false
        consumeTaskLock.unlockSafely()
        _isConsumingTask.value = false
    }

    /**
     * Returns as soon as uploadMethod hands back a job, while the upload goes on reporting through
     * the listener. Only success and failed release the consumer; cancel does nothing, so after a
     * cancellation the lock is released by whichever method cancelled the job.
     */
    private suspend fun doUploadTask(uploadTask: UploadTask) {
        uploadTaskJob = uploadMethod.doUploadTask(uploadTask, object : UploadMethod.Listener {
            override suspend fun preparing() {
                // Every callback marks the uploadTask captured here, so the stored entry becomes a
                // copy of it with the new status.
                markTask(uploadTask, TaskStatus.Processing.Preparing)
            }

            override suspend fun uploading(
                bytesDone: Long,
                contentLength: Long,
                done: Boolean
            ) {
                markTask(uploadTask, TaskStatus.Processing.Uploading(bytesDone, contentLength, done))
            }

            override suspend fun success() {
                markTask(uploadTask, TaskStatus.Completed)
                unlockConsumer()
            }

            override suspend fun failed(status: TaskStatus) {
                markTask(uploadTask, status)
                unlockConsumer()
            }

            override suspend fun cancel() {
            }
        })
    }

    /**
     * Gives a one-time snapshot of the same condition that isDoneSharedFlow emits.
     */
    fun isDone(): Boolean {
        val isTaskDone = _taskQueue.value.none { task ->
            task.status is TaskStatus.Waiting || task.status is TaskStatus.Processing
        }
        return !_isConsumingTask.value && isTaskDone
    }

    /**
     * Matches the task by uuid and replaces it with a copy of the argument, not of the stored
     * task, so every field except status comes from the caller's object. If the status is already
     * equal, nothing changes; for example, marking an already Waiting task as Waiting leaves
     * isChanged false and writes no log.
     */
    fun markTask(
        uploadTask: UploadTask,
        newStatus: TaskStatus
    ) {
        var isChanged = false
        _taskQueue.update { taskQueueValue ->
            isChanged = false
            val newTaskQueue = taskQueueValue.toMutableList()
            newTaskQueue.forEachIndexed { index, oldTask ->
                if (uploadTask.uuid == oldTask.uuid && oldTask.status != newStatus) {
                    newTaskQueue[index] = uploadTask.copy(status = newStatus)
                    isChanged = true
                }
            }
            newTaskQueue
        }
        if (isChanged) {
            checkToWriteBeeDropFailSyLog(newStatus)
        }
    }

    /**
     * Logs only Failed statuses whose cause is InLocal or FromRemote; all other statuses write
     * nothing.
     */
    private fun checkToWriteBeeDropFailSyLog(newStatus: TaskStatus) {
        if (newStatus is TaskStatus.Failed) {
            when (val cause = newStatus.cause) {
                is TaskStatusFailedCause.InLocal -> {
                    SyLog.e("BeeDrop fail, exception: ${cause.exception}")
                }
                is TaskStatusFailedCause.FromRemote -> {
                    SyLog.e("BeeDrop fail, error code: ${cause.errorCode}, error message: ${cause.errorMessage}")
                }
                else -> {
                    // do nothing, no need to check
                }
            }
        }
    }

    /**
     * The consumer selects only Waiting tasks, so dropping Completed or Failed entries never
     * changes what it uploads next.
     */
    fun removeCompletedTasks() {
        val newUploadTaskList =
            _taskQueue.value.filterNot { uploadTask -> uploadTask.status is TaskStatus.Completed }
        _taskQueue.value = newUploadTaskList
    }

    fun removeFailedTasks() {
        val newUploadTaskList =
            _taskQueue.value.filterNot { uploadTask -> uploadTask.status is TaskStatus.Failed }
        _taskQueue.value = newUploadTaskList
    }

    /**
     * Removes only the first task with a matching uuid. An empty list clears the pause. If the
     * removed task was Processing, the consumer is released and its upload cancelled, and the loop
     * then reads the next Waiting task. Removing a Waiting task only drops it from the list.
     */
    fun removeTask(uploadTask: UploadTask) {
        val originUploadTaskList = _taskQueue.value

        originUploadTaskList.forEachIndexed { index, task ->
            if (task.uuid == uploadTask.uuid) {
                val newUploadTaskList = originUploadTaskList.toMutableList()
                newUploadTaskList.removeAt(index)
                _taskQueue.value = newUploadTaskList
                if (newUploadTaskList.isEmpty()) {
                    setPaused(false)
                }

                if (task.status is TaskStatus.Processing) {
                    unlockConsumer()
                    uploadTaskJob?.cancel()
                }

                return
            }
        }
    }

    /**
     * Acts on the first Waiting or Processing task, if there is one. For example, with [A
     * Processing, B Waiting], A is cancelled and set back to Waiting. Because A stays ahead of B
     * in the list, resumeTask uploads A again first. An empty or finished queue is left unchanged.
     */
    fun pauseTask() {
        getWaitingOrProcessingTasks().firstOrNull()?.let { task ->
            setPaused(true)
            unlockConsumer()
            uploadTaskJob?.cancel()
            markTask(task, TaskStatus.Waiting)
        }
    }

    private fun setPaused(status: Boolean) {
        _isPaused.value = status
    }

    /**
     * consumerUploadTask is a suspend function, so it runs in a launched coroutine.
     */
    fun resumeTask() {
        uploadTaskCoroutineScope.launch {
            setPaused(false)
            consumerUploadTask()
        }
    }

    fun retryFailedTasks() {
        uploadTaskCoroutineScope.launch {
            changeAllFailedTasksToWaitingStatus()
            consumerUploadTask()
        }
    }

    /**
     * Failed tasks become Waiting in place and keep their list positions, so they run in list
     * order alongside the other waiting tasks.
     */
    private fun changeAllFailedTasksToWaitingStatus() {
        val failedTaskList = _taskQueue.value.filter { task -> task.status is TaskStatus.Failed }
        failedTaskList.forEach { task -> markTask(task, TaskStatus.Waiting) }
    }

    /**
     * Clears every task, unpauses, releases the consumer and cancels the current upload; the
     * consumer loop then finds no Waiting task and stops.
     */
    fun removeTasks() {
        _taskQueue.value = emptyList()
        setPaused(false)
        unlockConsumer()
        uploadTaskJob?.cancel()
    }

    private fun failCurrentProcessingTask(cause: Exception) {
        getProcessingTasks().firstOrNull()?.also { task ->
            uploadTaskJob?.cancel(CancellationException(cause.toString()).also {
                it.initCause(cause)
            })
            markTask(
                task,
                TaskStatus.Failed.NoNetworkCapability
            )
        }
    }
}
