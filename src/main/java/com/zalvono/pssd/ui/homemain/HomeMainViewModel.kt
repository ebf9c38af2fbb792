/*
 * Runs the home screen of an app that uploads and backs up media to a remote storage device. It
 * holds the Compose state and StateFlows the UI observes, and turns UI events into repository,
 * upload queue and WorkManager calls. Device health goes through updateDeviceInfo into deviceInfo;
 * each loaded emission starts the connection polling in checkConnectStatus, and once connected,
 * checkBackupStatus refreshes the backup card and the last completion time. A quick-drop drag
 * publishes a picker or camera request through sendBeeDropAction. The chosen URIs come back
 * through beeDrop into UploadTaskQueue and a single tagged upload worker. One-off UI commands pile
 * up in uiEventState until the UI removes them with removeUiAction.
 */
package com.zalvono.pssd.ui.homemain

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.device_health.DeviceHealthData
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.extension.hasWorkRunningOrEnqueued
import com.zalvono.pssd.lib.backup.BackupState
import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.model.ThumbnailsInfo
import com.zalvono.pssd.model.UploadFileWay
import com.zalvono.pssd.model.toNoTimelineBeePhoto
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.home.ReconnectDialogState
import com.zalvono.pssd.ui.photos.merge.MergeLivePhotoHelper
import com.zalvono.pssd.ui.photos.merge.MergePhotoHelper
import com.zalvono.pssd.ui.upload.TaskStatus
import com.zalvono.pssd.ui.upload.UploadFileWorker
import com.zalvono.pssd.ui.upload.UploadTask
import com.zalvono.pssd.ui.upload.UploadTaskQueue
import com.zalvono.pssd.util.BatteryOptimizeUtil
import com.zalvono.pssd.util.CompatibilityChecker
import com.zalvono.pssd.util.DateUtil
import com.zalvono.pssd.util.reorgmedia.ReorgMediaServiceManager
import com.zalvono.sylibx.syhttp3.relay.RelayResolveManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent

/**
 * ioDispatcher is passed to BaseViewModel and also used by thumbnailsState, so tests can swap it
 * for a test dispatcher.
 */
class HomeMainViewModel(
    private val configRepository: ConfigRepository,
    internal val resourceRepository: ResourceRepository,
    internal val pssdRepository: PSSDRepository,
    private val uploadTaskQueue: UploadTaskQueue,
    private val backupStatusManager: BackupStatusManager,
    private val workManager: WorkManager,
    private val relayResolveManager: RelayResolveManager,
    private val reorgMediaManager: ReorgMediaServiceManager,
    private val compatibilityChecker: CompatibilityChecker,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel(ioDispatcher), KoinComponent {

    /**
     * Constants for the connection retry interval, the snackbar keys and the thumbnail count above
     * which the shadow is shown.
     */
    companion object {
        /**
         * Milliseconds that checkConnectStatus waits between failed connection checks.
         */
        private const val CHECK_CONNECT_STATUS_RETRY_INTERVAL = 5_000L
        private const val SNACKBAR_KEY_UPLOADED_FILE = "uploaded_file"
        private const val SNACKBAR_KEY_UPLOAD_FILE = "upload_file"
        private const val SNACKBAR_KEY_UPDATE_BACKUP_SETTINGS = "update_backup_settings"
        /**
         * The shadow shows only when there are more than four thumbnails, so five or more.
         */
        private const val SHOW_THUMBNAIL_SHADOW_MIN_INDEX = 4
    }

    /**
     * One-off commands for the UI. The data-class variants compare by value, so removeUiAction can
     * remove a matching copy, and the object variants match any instance.
     */
    sealed class UiAction {
        object None : UiAction()
        data class ShowSnackbar(val snackbarState: SnackbarState) : UiAction()
        data class OpenBrowserUrl(val url: String) : UiAction()
        data class ShowErrorMsg(val msg: String) : UiAction()
        data class CheckToRefreshFileList(val folderFileIDList: List<String>) : UiAction()
        object OpenUploadQueueActivity : UiAction()
        object OpenSettingActivity : UiAction()
        object OpenBatteryOptimizeSetting : UiAction()
        object OpenBackupSettingActivity : UiAction()
        object BackupTaskPause : UiAction()
    }

    /**
     * Holds the polling loop started by checkConnectStatus, so that a new call can cancel the old
     * loop and only one runs at a time.
     */
    private var checkConnectStatusJob: Job? = null

    val quickDropMaskOpenState = mutableStateOf(false)
    val clickMode = mutableStateOf(true)

    /**
     * Created only the first time thumbnailsState merges photos, so the helper is never built
     * while merging stays disabled.
     */
    private val mergePhotoHelper by lazy {
        MergePhotoHelper()
    }

    private val mergeLivePhotoHelper by lazy {
        MergeLivePhotoHelper()
    }

    val reconnectDialogState = mutableStateOf<ReconnectDialogState>(ReconnectDialogState.Dismissed)
    /**
     * Empty when the queue has no tasks, Uploading while any task is Processing or Waiting, and
     * History otherwise. Set by updateUploadMenuIcon.
     */
    var menuItemStatus = mutableStateOf<UploadMenuItemStatus>(UploadMenuItemStatus.Empty)
    val showBatteryOptimizeStatus = mutableStateOf(false)

    /**
     * Starts in the same loading placeholder that updateDeviceInfo uses for null data, so
     * collectDeviceInfo does not start polling until real health data arrives.
     */
    private val _deviceInfo: MutableStateFlow<DeviceInfo> =
        MutableStateFlow(
            DeviceInfo(
                isLoading = true,
                healthStatus = DeviceHealthData.HealthStatus.UNKNOWN,
                capability = resourceRepository.getString(R.string.loading),
                usedCapability = resourceRepository.getString(R.string.loading),
                totalCapability = resourceRepository.getString(R.string.loading),
                capabilityProgress = 0.0
            )
        )
    val deviceInfo: StateFlow<DeviceInfo> = _deviceInfo.asStateFlow()

    private val _uiProgressShow = MutableStateFlow(false)
    val uiProgressShow: StateFlow<Boolean> = _uiProgressShow.asStateFlow()

    /**
     * Works as an event queue: sendUiAction appends and removeUiAction drops an entry, so an
     * action stays until the UI removes it, and identical actions can pile up.
     */
    private val _uiEventState: MutableStateFlow<List<UiAction>> = MutableStateFlow(emptyList())
    val uiEventState: StateFlow<List<UiAction>> = _uiEventState.asStateFlow()

    /**
     * Set by insertMediaContentUri and read later by beeDropInsertedMediaContentUri. It is not
     * cleared after upload, so a repeated call uploads the same URI again.
     */
    private var lastInsertedMediaContentUri: Uri? = null

    /**
     * Kept only in memory, so the cellular notice can show again for each new instance of this
     * ViewModel. The focus-backup notice, by contrast, is stored through configRepository.
     */
    private val _hasCellularBackupNoticeDialogShown = MutableStateFlow(false)
    private val hasCellularBackupNoticeDialogShown: StateFlow<Boolean> =
        _hasCellularBackupNoticeDialogShown.asStateFlow()

    /**
     * True only when the focus-backup notice has not been shown, focus backup mode is on and
     * backup is not Done. focusBackupModeEnable is read only when one of the two combined flows
     * emits, so toggling it alone does not update this value.
     */
    val isFocusBackupNoticeDialogShownStateFlow: StateFlow<Boolean> =
        combine(
            configRepository.hasFocusedBackupNoticeDialogShown,
            backupStatusManager.backupStateFlow
        ) { hasShown, backupState ->
            !hasShown && configRepository.focusBackupModeEnable && backupState !is BackupState.Done
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = false
        )

    /**
     * True while backup is Suspended because the Wi-Fi-only setting has no network, until
     * setCellularBackupNoticeDialogShown sets the in-memory flag.
     */
    val isCellularBackupNoticeDialogShownStateFlow: StateFlow<Boolean> =
        combine(
            hasCellularBackupNoticeDialogShown,
            backupStatusManager.backupStateFlow
        ) { hasShown, backupState ->
            backupState is BackupState.Suspended &&
                backupStatusManager.hasNoNetworkWhenWifiIsOnly() &&
                hasShown.not()
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = false
        )

    /**
     * Reevaluated whenever the backup state or the reorg-support flag emits. The shown flag is
     * read once per evaluation with first(), so a change to it alone does not trigger a new value.
     */
    val showYearMonthFolderGuideSheetStateFlow: StateFlow<Boolean> =
        combine(
            backupStatusManager.backupStateFlow,
            configRepository.isReorgMediaByDateSupported
        ) { backupState, isReorgMediaByDateSupported ->
            val hasYearMonthFolderGuideSheetShown =
                configRepository.hasYearMonthFolderGuideSheetShown.first()

            if (!hasYearMonthFolderGuideSheetShown &&
                backupState is BackupState.Done &&
                isReorgMediaByDateSupported
            ) {
                // Shows the guide only when auto organizing is still off; otherwise there is
                // nothing to offer.
                if (!configRepository.getBackupConfig().shouldAutoOrganizeYearMonthFolder) {
                    true
                } else {
                    // Auto organizing is already enabled, so the guide is marked as shown
                    configRepository.saveYearMonthFolderGuideSheetShown(true)
                    // The persisted flag keeps this branch from being reached again on later
                    // evaluations.
                    false
                }
            } else {
                false
            }
        }
            .flowOn(Dispatchers.IO)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000L),
                initialValue = false
            )

    private val _beeDropActionState: MutableStateFlow<BeeDropAction> =
        MutableStateFlow(BeeDropAction.None)
    val beeDropActionState: StateFlow<BeeDropAction> = _beeDropActionState.asStateFlow()
    /**
     * Kept apart from beeDropActionState because clearBeeDropAction resets only the state, while
     * beeDrop still needs the last action's destination, upload way and flags when the picked URIs
     * come back.
     */
    var lastBeeDropAction: BeeDropAction = BeeDropAction.None

    val quickDropTitle = mutableStateOf(R.string.str_null)
    var lastCompleteTime = mutableStateOf(0L)
    /**
     * Starts from a snapshot of the current backup progress. It changes only when
     * updateBackupProgress copies a fresh value, not by observing the manager.
     */
    internal val backupProgressStateFlow = MutableStateFlow(backupStatusManager.getCurrentProgress())
    internal val backupCardStatus = mutableStateOf(BackupCardStatus.default)

    /**
     * Replaced in a single step by refreshThumbnails; thumbnailsState derives everything the UI
     * shows from it.
     */
    private val _thumbnailsInfo = MutableStateFlow(ThumbnailsInfo())

    /**
     * Started Eagerly, so the merge runs even with no subscriber, on ioDispatcher. Example: with
     * merging enabled, the items are first merged by mergePhotoHelper, then by
     * mergeLivePhotoHelper, in that order.
     */
    val thumbnailsState: StateFlow<ThumbnailsState> =
        combine(
            _thumbnailsInfo,
            configRepository.mergePhotoEnable
        ) { thumbnailsInfo, mergePhotoEnable ->
            val beePhotos = thumbnailsInfo.items.map { it.toNoTimelineBeePhoto() }.let {
                if (mergePhotoEnable) {
                    val photos = mergePhotoHelper.mergePhotos(it)
                    mergeLivePhotoHelper.mergePhotos(photos)
                } else {
                    it
                }
            }
            ThumbnailsState(
                beePhotoList = beePhotos,
                invisibleThumbnailCount = HomeThumbnailUtils.getInvisibleThumbnailCount(
                    beePhotos,
                    thumbnailsInfo.totalItemSize
                ),
                isInvisibleThumbnailShadowVisible = beePhotos.size > SHOW_THUMBNAIL_SHADOW_MIN_INDEX
            )
        }
            .flowOn(ioDispatcher).stateIn(
                scope = viewModelScope,
                started = SharingStarted.Eagerly,
                initialValue = ThumbnailsState(emptyList(), 0, false)
            )

    /**
     * Hit areas for the three quick-drop targets, tested with pressInScope during a drag.
     */
    internal val btnUploadPhoto = BeeDropActionButtonInfo()
    internal val btnUploadFile = BeeDropActionButtonInfo()
    internal val btnUploadCamera = BeeDropActionButtonInfo()

    val uploadButtonVisibility = mutableStateOf(true)

    private val _shouldShowOrganizePhotosDialog = MutableStateFlow(false)
    val shouldShowOrganizePhotosDialog: StateFlow<Boolean> = _shouldShowOrganizePhotosDialog.asStateFlow()
    private val _shouldShowOrganizePreviousPhotosDialog = MutableStateFlow(false)
    val shouldShowOrganizePreviousPhotosDialog: StateFlow<Boolean> = _shouldShowOrganizePreviousPhotosDialog.asStateFlow()

    /**
     * Device-info collection must start before any health data is loaded, so the first loaded
     * emission starts connection polling.
     */
    init {
        collectDeviceInfo()
        updateLastCompleteTime()
        checkShouldShowBatteryOptimizeDialog()
        collectUploadTasks()
    }

    private fun collectDeviceInfo() {
        launchOnMain {
            // Each non-loading emission with a known health status restarts polling, because
            // checkConnectStatus cancels any running loop.
            deviceInfo.collect { info ->
                if (!info.isLoading && info.healthStatus != DeviceHealthData.HealthStatus.UNKNOWN) {
                    checkConnectStatus()
                }
            }
        }
    }

    fun collectUploadTasks() {
        viewModelScope.launch {
            // Every queue emission refreshes the menu icon. The finish check runs only for a
            // non-empty queue, so an empty queue never asks for a file-list refresh.
            uploadTaskQueue.taskQueue.collect { tasks ->
                val total = tasks.size
                updateUploadMenuIcon(tasks)

                if (total > 0) {
                    checkAllUploadTasksFinished(tasks)
                }
            }
        }
    }

    internal fun updateUploadMenuIcon(uploadTasks: List<UploadTask>) {
        val total = uploadTasks.size

        // Processing and Waiting both count as active, so one waiting task is enough to show
        // Uploading.
        val processingTask = uploadTasks.firstOrNull {
            it.status is TaskStatus.Processing || it.status is TaskStatus.Waiting
        }

        // Example: three tasks with one Waiting give Uploading, three finished tasks give History,
        // and no tasks give Empty.
        menuItemStatus.value = when {
            total > 0 -> {
                if (processingTask != null) {
                    UploadMenuItemStatus.Uploading
                } else {
                    UploadMenuItemStatus.History
                }
            }

            else -> {
                UploadMenuItemStatus.Empty
            }
        }
    }

    internal fun checkAllUploadTasksFinished(uploadTasks: List<UploadTask>) {
        launchOnIO {
            // It runs on every queue emission, so while the queue stays finished, each new
            // emission sends another refresh request.
            val hasUnfinishedTask = uploadTasks.any {
                it.status is TaskStatus.Processing || it.status is TaskStatus.Waiting
            }
            if (!hasUnfinishedTask) {
                // Example: tasks whose destination IDs are A, A and B produce one refresh request
                // for [A, B].
                sendUiAction(
                    UiAction.CheckToRefreshFileList(uploadTasks.map { it.destinationFolderID }.distinct())
                )
            }
        }
    }

    fun hasShownUploadPopupHint(): Boolean {
        return configRepository.getShownUploadPopupHint()
    }

    fun setBackupUploadHintShown() {
        configRepository.saveBackupUploadHintShown(true)
    }

    private fun changeQuickDropTile(titleStringResId: Int) {
        quickDropTitle.value = titleStringResId
    }

    fun sendUiAction(action: UiAction) {
        // update is atomic on the StateFlow, so actions sent from IO and main coroutines at once
        // are not lost.
        _uiEventState.update { currentList ->
            currentList.plus(action)
        }
    }

    fun removeUiAction(action: UiAction) {
        _uiEventState.update {
            // minus removes only the first equal entry, so duplicates of the same action each need
            // their own removal.
            it.minus(action)
        }
    }

    fun initializeDeviceInfo() {
        launchOnIO {
            // Loads the cached health data; a null result puts deviceInfo back into the loading
            // placeholder.
            pssdRepository.getDeviceHealthCache()
                .also { updateDeviceInfo(it) }
        }
    }

    fun refreshDeviceInfo() {
        launchOnIO {
            pssdRepository.getDeviceHealth()
                .collect { result ->
                    if (result is NetworkResult.Success) {
                        updateDeviceInfo(result.data)
                    }
                }
        }
    }

    internal fun updateDeviceInfo(data: DeviceHealthData?) {
        if (data != null) {
            // The display values are parsed through their string form. An unparsable used size
            // counts as 0.0 and an unparsable total as 1.0, so the progress falls back to 0.
            val usedSize = data.usedSizeInGbDisplay.toString().toDoubleOrNull() ?: 0.0
            val totalSize = data.totalSizeInGbDisplay.toString().toDoubleOrNull() ?: 1.0
            _deviceInfo.update {
                DeviceInfo(
                    isLoading = false,
                    healthStatus = data.healthStatus,
                    capability = "${data.freeSizeInGbDisplay} GB",
                    usedCapability = "${data.usedSizeInGbDisplay} GB",
                    totalCapability = "${data.totalSizeInGbDisplay} GB",
                    capabilityProgress = usedSize / totalSize
                )
            }
        } else {
            _deviceInfo.update {
                DeviceInfo(
                    isLoading = true,
                    healthStatus = DeviceHealthData.HealthStatus.UNKNOWN,
                    capability = resourceRepository.getString(R.string.loading),
                    usedCapability = resourceRepository.getString(R.string.loading),
                    totalCapability = resourceRepository.getString(R.string.loading),
                    capabilityProgress = 0.0
                )
            }
        }
    }

    fun beeDrop(uris: List<Uri>) {
        launchOnIO {
            // Read from lastBeeDropAction and not from beeDropActionState, because the state may
            // already be cleared by the time the picker returns. Without an Action, uploads go to
            // an empty destination ID with the Default way.
            val action = lastBeeDropAction
            val destinationId =
                if (action is BeeDropAction.Action) action.destinationFolderID else ""
            val uploadFileWay =
                if (action is BeeDropAction.Action)
                    action.uploadFileWay else UploadFileWay.Default
            val shouldRetryFailedTask =
                action is BeeDropAction.Action && action.shouldRetryFailedTask
            // The progress indicator covers only the queue changes. The worker is enqueued in its
            // own coroutine, so this flag drops before enqueueing finishes.
            _uiProgressShow.value = true

            // Finished tasks are cleared only once the whole queue is done, so a running batch
            // keeps its entries when more files are added.
            if (uploadTaskQueue.isDone()) {
                uploadTaskQueue.removeCompletedTasks()
            }

            // Failed tasks are retried before the new URIs are added, so the worker started next
            // picks up both.
            if (shouldRetryFailedTask) {
                uploadTaskQueue.retryFailedTasks()
            }

            uploadTaskQueue.addTasks(
                uris = uris,
                destinationFolderID = destinationId,
                uploadFileWay = uploadFileWay
            )

            startUploadFileWorker()
            _uiProgressShow.value = false
            checkToOpenUploadQueueActivityAfterBeeDrop(action)
            checkToShowBeeDropSnackbar(action, uris.size)
        }
    }

    private fun startUploadFileWorker() {
        launchOnIO {
            // pruneWork removes finished work records first, so a worker that has already
            // completed does not count in the check below.
            workManager.pruneWork()

            // Only one tagged upload worker runs or waits at a time; a running worker is expected
            // to take the new tasks from the shared queue.
            if (workManager.hasWorkRunningOrEnqueued("upload_file_work")) {
                return@launchOnIO
            }

            val request = OneTimeWorkRequest.Builder(UploadFileWorker::class.java)
                .addTag("upload_file_work")
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            workManager.enqueue(request)
        }
    }

    private fun checkToOpenUploadQueueActivityAfterBeeDrop(beeDropAction: BeeDropAction) {
        if (beeDropAction is BeeDropAction.Action && beeDropAction.shouldOpenUploadQueueActivity) {
            sendUiAction(UiAction.OpenUploadQueueActivity)
        }
    }

    private fun checkToShowBeeDropSnackbar(beeDropAction: BeeDropAction, itemCount: Int) {
        if (beeDropAction is BeeDropAction.Action && beeDropAction.shouldShowSnackbar) {
            val snackbarState =
                SnackbarState.BeeDropMessage(
                    SNACKBAR_KEY_UPLOAD_FILE,
                    resourceRepository.getString(R.string.snackbar_uploading_items, itemCount)
                )
            sendUiAction(UiAction.ShowSnackbar(snackbarState))
        }
    }

    /**
     * Check the root folder exist or not every 5s
     */
    fun checkConnectStatus() {
        // Each cycle checks the connection, waits 5s after a failure, clears the resolved address
        // and retries. The loop ends only when the check succeeds or the job is cancelled.
        checkConnectStatusJob?.cancel()
        checkConnectStatusJob = launchOnIO {
            while (checkRootFolderExisted().not()) {
                delay(CHECK_CONNECT_STATUS_RETRY_INTERVAL)
                retestConnectivity()
            }
            // Reached only after a successful check, so the backup card is refreshed against a
            // connected device.
            checkBackupStatus()
        }
    }

    fun clickLearnMore() {
        sendUiAction(UiAction.OpenBrowserUrl("https://help.example/connect-guide"))
    }

    fun clickHealthWarring() {
        sendUiAction(UiAction.OpenBrowserUrl("https://help.example/health-warning"))
    }

    fun clickSetting() {
        sendUiAction(UiAction.OpenSettingActivity)
    }

    private fun retestConnectivity() {
        // Clearing the cached address and checking the relay memory cache make the next check
        // resolve the device again rather than reuse a stale route.
        pssdRepository.clearResolvedAddress()
        relayResolveManager.checkQuickConnectMemoryCache()
    }

    /**
     * Check connectivity to the remote device and update the reconnect dialog
     *
     * @return true: root folder checking was successful, false otherwise
     */
    private suspend fun checkRootFolderExisted(): Boolean {
        val isConnected = pssdRepository.checkConnectionFromBeeDrive()
        // The dialog state is updated on every check, including each failed retry of the polling
        // loop.
        onCheckRootFolderExistedResult(isConnected)
        return isConnected
    }

    private suspend fun onCheckRootFolderExistedResult(isConnected: Boolean) =
        withContext(Dispatchers.Main) {
            reconnectDialogState.value = when {
                isConnected -> {
                    ReconnectDialogState.Dismissed
                }

                // When a blocking update is required, the reconnect dialog is suppressed rather
                // than shown over it.
                compatibilityChecker.isBlockingUpdateRequired() -> {
                    ReconnectDialogState.Suppressed
                }

                else -> {
                    ReconnectDialogState.Shown(isReconnecting = false)
                }
            }
        }

    internal fun checkBackupStatus() {
        launchOnIO {
            // The status is computed on IO from the current backup state and whether deviceInfo is
            // still loading, then posted to Compose state on main.
            val status = BackupCardStatus.from(backupStatusManager.backupState, isDeviceInfoLoading())
            launchOnMain {
                backupCardStatus.value = status
            }
            // Every backup-status check also schedules a refresh of the last completion time.
            updateLastCompleteTime()
        }
    }

    fun updateLastCompleteTime() {
        launchOnIO {
            // The session query is delayed 5s before it runs. Overlapping calls are not merged, so
            // each call makes its own query.
            delay(5000)
            getLastCompleteTime()
        }
    }

    private suspend fun getLastCompleteTime() {
        pssdRepository.getBackupFolderPathFromSession(isBeeDrop = false).collect {
            // Only successful responses with status 0 update the time; the two-argument
            // updateLastCompleteTime overload applies it on the main thread.
            if (it is NetworkResult.Success && it.data.status == 0) {
                withContext(Dispatchers.Main) {
                    updateLastCompleteTime(this@HomeMainViewModel, it)
                }
            }
        }
    }

    fun observeBackupActivated(owner: LifecycleOwner) {
        // These observers are tied to the given lifecycle owner, so they stop with it; each change
        // re-reads progress and status.
        backupStatusManager.isServiceBackupActivatedLiveData.observe(owner) {
            checkBackUploadingStatus()
        }
    }

    fun observeBackupEvent(owner: LifecycleOwner) {
        backupStatusManager.observeBackupEvent(owner) {
            checkBackUploadingStatus()
            // Backup events also refresh thumbnails, which do something only once backup is Done.
            refreshThumbnails()
        }
    }

    fun observeRemainTaskCount(owner: LifecycleOwner) {
        backupStatusManager.observeRemainTaskCount(owner) {
            checkBackUploadingStatus()
        }
    }

    fun checkBackUploadingStatus() {
        updateBackupProgress()
        checkBackupStatus()
    }

    private fun updateBackupProgress() {
        // Copies a snapshot of the manager's progress; nothing else updates this flow.
        backupProgressStateFlow.value = backupStatusManager.getCurrentProgress()
    }

    fun setWizardFlowDone(done: Boolean) {
        configRepository.setWizardFlowDone(done)
    }

    fun refreshThumbnails() {
        launchOnIO {
            // only refresh thumbnails once backup is done
            if (backupStatusManager.backupState != BackupState.Done) return@launchOnIO
            // refresh RootFolderID before refresh thumbnails
            pssdRepository.checkRootFolderId()
            // Only the first emission of the session query is used; a failed result leaves the
            // thumbnails unchanged.
            val result = pssdRepository.getBackupFolderPathFromSession(isBeeDrop = false).first()
            if (result !is NetworkResult.Success) return@launchOnIO

            val destinationFolder = result.data.destination.toString()
            val newThumbnailInfo =
                pssdRepository.getThumbnailsInfo(destinationFolder, 15)
                    ?: return@launchOnIO

            _thumbnailsInfo.update { newThumbnailInfo }
        }
    }

    fun dragToPressQuickDropButton(x: Float, y: Float) {

        // All three buttons are released first, so at most one stays pressed after each drag
        // event.
        btnUploadPhoto.unPress()
        btnUploadFile.unPress()
        btnUploadCamera.unPress()

        // Where hit areas overlap, photo wins over camera and camera over file; outside all of
        // them the title is reset.
        when {
            btnUploadPhoto.pressInScope(x, y) -> {
                btnUploadPhoto.press()
                changeQuickDropTile(R.string.upload_photo)
            }

            btnUploadCamera.pressInScope(x, y) -> {
                btnUploadCamera.press()
                changeQuickDropTile(R.string.use_camera)
            }

            btnUploadFile.pressInScope(x, y) -> {
                btnUploadFile.press()
                changeQuickDropTile(R.string.upload_file)
            }

            else -> {
                changeQuickDropTile(R.string.str_null)
            }
        }
    }

    fun dragEndToQuickDropButton(x: Float, y: Float) {
        // The drop checks photo, then file, then camera, which is not the same order as the drag
        // highlight. Only the first match sends an action.
        when {
            btnUploadPhoto.pressInScope(x, y) -> {
                sendBeeDropAction(
                    action = BeeDropAction.Action.OpenPhotoPicker(
                        true,
                        true,
                        false,
                        uploadFileWay = UploadFileWay.BeeDrop
                    )
                )
            }

            btnUploadFile.pressInScope(x, y) -> {
                sendBeeDropAction(
                    action = BeeDropAction.Action.OpenFilePicker(
                        true,
                        true,
                        false,
                        uploadFileWay = UploadFileWay.BeeDrop
                    )
                )
            }

            btnUploadCamera.pressInScope(x, y) -> {
                sendBeeDropAction(
                    action = BeeDropAction.Action.OpenCamera(
                        true,
                        true,
                        false,
                        uploadFileWay = UploadFileWay.BeeDrop
                    )
                )
            }
        }
        // The buttons are released whether or not the drop landed on one.
        btnUploadPhoto.unPress()
        btnUploadFile.unPress()
        btnUploadCamera.unPress()
    }

    fun checkShouldShowBatteryOptimizeDialog() {
        val backupEnable =
            configRepository.getBackupConfig().backupEnable
        // Recomputed from the current backup-enabled setting each time it is called.
        showBatteryOptimizeStatus.value =
            resourceRepository.shouldShowBatteryOptimizeDialog(
                backupEnable
            )
    }

    fun dismissBatteryOptimizeDialog(openSetting: Boolean) {
        // The shown mark is saved before the recheck, so the recheck can clear
        // showBatteryOptimizeStatus.
        BatteryOptimizeUtil.setBatteryOptimizeDialogShown()
        checkShouldShowBatteryOptimizeDialog()
        if (openSetting) {
            sendUiAction(UiAction.OpenBatteryOptimizeSetting)
        }
    }

    private fun isDeviceInfoLoading(): Boolean {
        return deviceInfo.value.isLoading
    }

    fun refreshBeeDriveData() {
        // Each call launches its own work, except the synchronous progress copy, so these
        // refreshes run at the same time with no set order of completion.
        checkConnectStatus()
        checkBackUploadingStatus()
        refreshDeviceInfo()
        refreshThumbnails()
    }

    fun checkBatteryOptimize() {
        checkShouldShowBatteryOptimizeDialog()
    }

    fun sendBeeDropAction(action: BeeDropAction) {
        // Sets both the observable action and the copy kept for beeDrop.
        _beeDropActionState.update { action }
        lastBeeDropAction = action
    }

    fun clearBeeDropAction() {
        // lastBeeDropAction is kept, so beeDrop can still use it after the UI has handled the
        // request.
        _beeDropActionState.update { BeeDropAction.None }
    }

    fun insertMediaContentUri(contentResolver: ContentResolver, isRecording: Boolean): Uri? {
        // Seconds since the epoch, passed to DateUtil to build the time part of the file name.
        val createTime = System.currentTimeMillis() / 1000
        val suffix = if (isRecording) ".mp4" else ".jpg"
        val title = "BeeDrive_${DateUtil.getFileNameFormatString(createTime)}$suffix"

        // VOLUME_EXTERNAL_PRIMARY and RELATIVE_PATH need Android 10 (API 29) or later. Videos go
        // to the video collection and photos to the image collection.
        val uri = if (isRecording) MediaStore.Video.Media.getContentUri(
            MediaStore.VOLUME_EXTERNAL_PRIMARY
        )
        else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

        contentResolver.apply {
            val contentValues = ContentValues().apply {
                val dir = if (isRecording) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES

                // Example: a recording lands under Movies in the app subfolder, and a photo under
                // Pictures in the same subfolder.
                val relativePath = "$dir/BeeDrive"
                put(MediaStore.MediaColumns.TITLE, title)
                put(MediaStore.MediaColumns.DISPLAY_NAME, title)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                // The image DESCRIPTION column key is also used for videos.
                put(MediaStore.Images.ImageColumns.DESCRIPTION, "From BeeDrive")
            }

            // insert returns null on failure. The URI is also stored so that
            // beeDropInsertedMediaContentUri can upload the captured file later.
            lastInsertedMediaContentUri = insert(uri, contentValues)
            return lastInsertedMediaContentUri
        }
    }

    fun beeDropInsertedMediaContentUri() {
        // Does nothing when no insert has succeeded yet.
        lastInsertedMediaContentUri?.let {
            beeDrop(listOf(it))
        }
    }

    fun pauseBackup() = backupStatusManager.pauseService()

    fun setFocusBackupNoticeDialogShown() {
        launchOnIO {
            configRepository.saveFocusBackupNoticeDialogShown(true)
        }
    }

    fun setCellularBackupNoticeDialogShown() {
        _hasCellularBackupNoticeDialogShown.value = true
    }

    fun setYearMonthFolderGuideSheetShown() {
        launchOnIO {
            configRepository.saveYearMonthFolderGuideSheetShown(true)
        }
    }

    fun enableAutoOrganizeYearMonthFolder() {
        launchOnIO {
            // The loaded config is changed in place and saved back, so its other backup settings
            // are kept.
            configRepository.getBackupConfig().apply {
                shouldAutoOrganizeYearMonthFolder = true
                configRepository.saveBackupConfig(this)
            }
            // The follow-up depends on whether the remote backup root already holds photos or
            // videos: with such files an organize dialog is shown, without them only a snackbar.
            if (shouldShowOrganizePhotosDialog()) {
                setShouldShowOrganizePhotosDialog()
            } else {
                showUpdateBackupSettingsSnackBar()
            }
        }
    }

    private suspend fun shouldShowOrganizePhotosDialog(): Boolean {
        // Checks the remote backup root from the saved config, so it must run after the save
        // above.
        return with(configRepository.getBackupConfig().remoteBackupRootPath) {
            pssdRepository.hasPhotoOrVideoInBackupFolder(this)
        }
    }

    /**
     * With backup Done, the previous-photos dialog flag is set; otherwise the regular
     * organize-photos flag is set.
     */
    private fun setShouldShowOrganizePhotosDialog() = with(_shouldShowOrganizePhotosDialog) {
        if (backupStatusManager.backupState == BackupState.Done) {
            _shouldShowOrganizePreviousPhotosDialog
        } else {
            this
        }.update { true }
    }

    /**
     * These reset the dialog flags so the dialogs stay hidden until
     * enableAutoOrganizeYearMonthFolder sets them again.
     */
    fun setOrganizePhotosDialogShown() = _shouldShowOrganizePhotosDialog.update { false }
    fun setOrganizePreviousPhotosDialogShown() = _shouldShowOrganizePreviousPhotosDialog.update { false }

    fun startReorgMedia() {
        reorgMediaManager.start()
    }

    fun showUpdateBackupSettingsSnackBar() =
        sendUiAction(
            UiAction.ShowSnackbar(
                SnackbarState.SimpleMessage(
                    key = SNACKBAR_KEY_UPDATE_BACKUP_SETTINGS,
                    message = resourceRepository.getString(R.string.snack_bar_backup_settings_updated)
                )
            )
        )
}
