/*
 * Works out the photo backup state shown to the user by combining the service status and task
 * queue of PBServiceManager and PBTaskManager, the backup settings, network and storage permission
 * checks, and the media reorganisation state. The backupState getter applies these checks in a
 * fixed order, and backupStateFlow recomputes it whenever the manual pause flag, remaining task
 * count, connection or reorganisation state changes. Upload progress comes from a high-water mark
 * of the remaining queue size, kept in currentUploadTotalCount and reset when the service is
 * stopped or force-started. The uploaded item count is queried from the database on a background
 * scope, either after each service status change or every second while an
 * UploadedItemsPeriodicLoader runs. The class also saves backup configuration into BackupSettings
 * and marks or clears backup records in the database.
 */
package com.zalvono.pssd.lib.backup

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asFlow
import androidx.lifecycle.switchMap
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.local.BackupConfig
import com.zalvono.pssd.old.folder.chooser.FolderChooseResult
import com.zalvono.pssd.util.ConnectionLiveData
import com.zalvono.pssd.util.PermissionUtil
import com.zalvono.pssd.util.StringUtil
import com.zalvono.pssd.util.Utils
import com.zalvono.pssd.util.reorgmedia.ReorgMediaStateRepository
import com.zalvono.syphotobackup.core.BackupDbManager
import com.zalvono.syphotobackup.core.BackupSettings
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.core.PBTaskManager
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.db.BackupQueueTable
import com.zalvono.syphotobackup.item.BackupRecordItem
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.util.ServiceStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BackupStatusManager(
    private val context: Context,
    private val connectionLiveData: ConnectionLiveData,
    private val reorgMediaStateRepository: ReorgMediaStateRepository,
) : KoinComponent {
    /**
     * Background scope for database counts and record clearing, so this work runs on
     * Dispatchers.Default rather than on the caller's thread.
     */
    @Suppress("InjectDispatcher")
    private val backupStatusScope = CoroutineScope(Dispatchers.Default)

    /**
     * Koin's inject already returns a Lazy, and wrapping it in lazy means the upload manager is
     * looked up only when observeBackupEvent first reads it.
     */
    private val uploadManagerLazy by lazy { inject<PSSDBackupUploadManager>() }

    private val uploadManager: PSSDBackupUploadManager
        get() = uploadManagerLazy.value

    /**
     * Updated with postValue, so isPaused() can still return the old value just after pauseService
     * or resumeService until the main thread applies the post.
     */
    private val manualPaused = MutableLiveData(false)
    private val _uploadedItemCount = MutableLiveData<Int>()

    /**
     * Largest remaining queue size seen since the last reset, used as the progress total.
     */
    private var currentUploadTotalCount = 0

    internal val serviceStatus: ServiceStatus
        get() = PBServiceManager.getStatus()

    /**
     * Exposed as mutable so clearReleasedBackupRecord can re-post the current status and wake its
     * observers.
     */
    private val _statusLiveData: MutableLiveData<ServiceStatus>
        get() = PBServiceManager.getStatusLiveData()

    private val statusLiveData: LiveData<ServiceStatus>
        get() = _statusLiveData

    internal val isServiceBackupActivatedLiveData: LiveData<Boolean>
        get() = PBServiceManager.isBackupActivatedLiveData()

    internal val backupState: BackupState
        get() {
            val hasPermission = PermissionUtil.hasPermission(context, PermissionUtil.readExternalStoragePermissions)
            // Order matters: reorganisation outranks everything, a disabled backup outranks a
            // manual pause, and a missing permission is reported before any network or service
            // error. For example, with wifi-only uploads and only cellular available, the pending
            // branch yields Suspended(NoWifi). An empty queue reaches Done only after every check
            // above it passes.
            return when {
                isOrganizing() -> BackupState.Organizing
                !isBackupActivated() -> BackupState.Disabled
                isPaused() -> BackupState.InProgress.Paused(getCurrentProgress())
                !hasPermission -> BackupState.Suspended(BackupSuspendReason.NoAccessToPhotos)
                isBackupPendingOrHasNoNetworkForBackup() -> {
                    val exceedQuotaBeanCloud = isExceedQuota()
                    val driveErrorNameInvalid = isDriveErrorNameInvalid()
                    val driveErrorFilePathIssue = isDriveErrorFilePathIssue()
                    val hasNoNetworkWhenWifiIsOnly = hasNoNetworkWhenWifiIsOnly()
                    // hasNoNetworkForBackup covers both network cases, but the wifi-only case has
                    // already matched above, so this branch only fires when cellular is allowed
                    // and neither wifi nor cellular is available.
                    val hasNoNetworkWhenWifiIsNotOnly = hasNoNetworkForBackup()

                    when {
                        hasNoNetworkWhenWifiIsOnly -> BackupState.Suspended(BackupSuspendReason.NoWifi)
                        hasNoNetworkWhenWifiIsNotOnly -> BackupState.Suspended(BackupSuspendReason.NoNetwork)
                        exceedQuotaBeanCloud -> BackupState.Suspended(BackupSuspendReason.ExceedQuota)
                        driveErrorNameInvalid -> {
                            val pathResId = StringUtil.getDisplayBackupFolderPath(context, currentBackupTaskInfo.folderPath)
                            BackupState.Suspended(BackupSuspendReason.DriveErrorNameInvalid(pathResId))
                        }
                        driveErrorFilePathIssue -> {
                            val pathResId = StringUtil.getDisplayBackupFolderPath(context, currentBackupTaskInfo.filePath)
                            BackupState.Suspended(BackupSuspendReason.DriveErrorFilePathIssue(pathResId))
                        }
                        else -> BackupState.Suspended(BackupSuspendReason.General)
                    }
                }
                isBackupWaiting() -> BackupState.Done
                else -> BackupState.InProgress.BackingUp(getCurrentProgress())
            }
        }

    /**
     * Each read builds a new flow. combine emits only after all four sources have produced a
     * value, and it ignores the values themselves, recomputing backupState from current state on
     * every emission.
     */
    val backupStateFlow: Flow<BackupState>
        get() = combine(
            manualPaused.asFlow(),
            remainTasksLiveData.asFlow(),
            connectionLiveData.asFlow(),
            reorgMediaStateRepository.state
        ) { _, _, _, _ ->
            backupState
        }

    private val remainTasksLiveData: LiveData<Int>
        get() = PBTaskManager.getRemainTasksLiveData()

    /**
     * A null value, meaning no count has been posted yet, counts as 0, so the queue looks empty.
     */
    private val remainItemCount: Int
        get() = remainTasksLiveData.value ?: 0

    /**
     * The total only ever grows until it is reset. For example, remaining 10 sets total 10 and
     * processed 0; remaining 4 then gives 10 and 6; new items raising remaining to 12 give 12 and
     * 0.
     */
    internal fun getCurrentProgress(): Progress {
        val newRemainingCount = unUploadItemCount
        if (newRemainingCount > currentUploadTotalCount) {
            currentUploadTotalCount = newRemainingCount
        }
        return Progress(totalUnitCount = totalItemCount, completedUnitCount = processedItemCount)
    }

    private val _isInFreeUpSpace = MutableLiveData(false)
    private val isInFreeUpSpace: LiveData<Boolean> = _isInFreeUpSpace

    val isInFreeUpSpaceFlow = isInFreeUpSpace.asFlow()

    /**
     * Every service status change launches a fresh count query and re-exposes the same
     * _uploadedItemCount. Because switchMap only observes its source while it has an active
     * observer, this only happens while someone collects uploadedItemCountFlow.
     */
    private val uploadedItemCount: LiveData<Int> = statusLiveData.switchMap { _ ->
        backupStatusScope.launch { loadNumberOfBackupRecord() }
        _uploadedItemCount
    }

    val uploadedItemCountFlow = uploadedItemCount.asFlow()

    private val syPhotoBackup: SyPhotoBackup
        get() = SyPhotoBackup

    val backupSettings: BackupSettings get() = syPhotoBackup.backupSettings
    val backupDbManager: BackupDbManager get() = syPhotoBackup.backupDbManager

    fun isOrganizing(): Boolean = reorgMediaStateRepository.isOrganizing()

    fun isBackupActivated(): Boolean = backupSettings.isBackupActivated
    fun pauseService() = manualPaused.postValue(true)
    fun resumeService() = manualPaused.postValue(false)
    private fun resetService() = manualPaused.postValue(false)
    internal fun isRemainItemQueueEmpty(): Boolean = remainItemCount == 0
    private fun isBackupWaiting(): Boolean = isRemainItemQueueEmpty()
    fun isBackupPending(): Boolean = isError() || isPaused() || isSuspend()
    internal fun isServicePreparing(): Boolean = serviceStatus == ServiceStatus.PREPARING
    private fun isError(): Boolean = serviceStatus.isError
    /**
     * This is the user's manual pause only. Service-level pausing is checked separately in
     * isSuspend.
     */
    fun isPaused(): Boolean = manualPaused.value ?: false
    private fun isSuspend(): Boolean = PBServiceManager.isPaused() || serviceStatus.isStatusSuspended
    internal fun isSuspendOnly(): Boolean = serviceStatus.isStatusSuspended
    fun isExceedQuota(): Boolean = serviceStatus == ServiceStatus.ERROR_EXCEED_QUOTA

    // 1032: the drive rejected the folder name
    private fun isDriveErrorNameInvalid(): Boolean {
        // The error code is only consulted while the status is ERROR_API. Any other status returns
        // false whatever code is stored.
        return serviceStatus == ServiceStatus.ERROR_API &&
            PBServiceManager.getErrorCode() == 1032
    }

    // 1034: the drive reported a problem with the file path
    private fun isDriveErrorFilePathIssue(): Boolean {
        return serviceStatus == ServiceStatus.ERROR_API &&
            PBServiceManager.getErrorCode() == 1034
    }

    private fun hasNetworkFromWifi(): Boolean = Utils.hasNetworkFromWifi(context)
    private fun hasNetworkFromCellular(): Boolean = Utils.hasNetworkFromCellular(context)
    private fun hasNetworkFromWifiOrCellular(): Boolean = Utils.hasNetworkFromWifiOrCellular(context)

    fun hasNoNetworkWhenWifiIsOnly(): Boolean = isUploadWifiOnly() && !hasNetworkFromWifi()
    /**
     * True when cellular is available but settings forbid uploading over it.
     */
    fun hasNetworkFromCellularWhenIsWifiOnly(): Boolean = hasNetworkFromCellular() && isUploadWifiOnly()
    fun hasNoNetworkWhenWifiIsNotOnly(): Boolean = !isUploadWifiOnly() && !hasNetworkFromWifiOrCellular()
    private fun hasNoNetworkForBackup(): Boolean = hasNoNetworkWhenWifiIsOnly() || hasNoNetworkWhenWifiIsNotOnly()

    /**
     * Used by backupState to decide whether to pick a Suspended reason instead of Done or
     * BackingUp.
     */
    fun isBackupPendingOrHasNoNetworkForBackup() = isBackupPending() || hasNoNetworkForBackup()

    fun observeStatus(owner: LifecycleOwner, observer: Observer<ServiceStatus>) =
        statusLiveData.observe(owner, observer)

    fun removeObserver(observer: Observer<ServiceStatus>) = statusLiveData.removeObserver(observer)

    fun observeBackupEvent(owner: LifecycleOwner, observer: Observer<Unit>) = uploadManager.observeBackupEvent(owner, observer)

    fun observeRemainTaskCount(owner: LifecycleOwner, observer: Observer<Int>) {
        remainTasksLiveData.observe(owner, observer)
    }

    fun stopService() {
        // Deactivates the setting before cancelling the service. It also clears the progress total
        // and the manual pause, so a later start begins with fresh progress and is not paused.
        backupSettings.setBackupActivated(false)
        PBServiceManager.cancelService()
        resetCurrentUploadTotalCount()
        resetService()
    }

    fun startServiceAfterReorg() {
        backupSettings.setBackupActivated(true)
        PBServiceManager.startService()
    }

    fun updateIsInFreeUpSpace(isInFreeUpSpace: Boolean) {
        _isInFreeUpSpace.postValue(isInFreeUpSpace)
    }

    /**
     * Polls the uploaded record count while something such as a visible screen needs live numbers.
     * Loading runs in the caller's scope but switches to backupStatusScope's dispatcher for each
     * query.
     */
    inner class UploadedItemsPeriodicLoader {
        private var repeatJob: Job? = null

        fun startLoading(coroutineScope: CoroutineScope) {
            repeatJob = coroutineScope.launch {
                // Loops until the job is cancelled, querying once per second after an initial
                // one-second wait.
                while (true) {
                    delay(1000)
                    withContext(backupStatusScope.coroutineContext) { loadNumberOfBackupRecord() }
                }
            }
        }

        fun stopLoading() {
            // Waits for the loop to finish cancelling, then does one last query so the posted
            // count reflects the final state.
            backupStatusScope.launch {
                repeatJob?.cancelAndJoin()
                repeatJob = null
                loadNumberOfBackupRecord()
            }
        }
    }

    fun createUploadedItemPeriodicLoader(): UploadedItemsPeriodicLoader = UploadedItemsPeriodicLoader()

    fun loadUploadItems(): List<BackupRecordItem> {
        // Any exception from the database yields an empty list instead of propagating.
        return try {
            listAllUploadedBackupRecord()
        } catch (e: Exception) {
            println("loadUploadItems() failed with $e")
            listOf()
        }
    }

    internal fun loadNumberOfBackupRecord() {
        try {
            val numberOfBackupItems = backupDbManager.queryCountOfAllUploadedRecord()
            // Posted rather than set because this runs on background dispatchers.
            _uploadedItemCount.postValue(numberOfBackupItems)
        } catch (e: Exception) {
            println("queryCountOfBackupRecord() failed with $e")
        }
    }

    fun listAllUploadedBackupRecord(): List<BackupRecordItem> {
        return backupDbManager.listAllUploadedFilePath()
    }

    internal fun clearReleasedBackupRecord(releaseItems: Collection<BackupRecordItem>) {
        for (item in releaseItems) {
            backupDbManager.markPhotoDeleted(item.mediaStoreUri, true)
        }
        // Re-posting the unchanged status retriggers the switchMap in uploadedItemCount, which
        // reloads the count after the records are marked. If no status has been set yet, nothing
        // is posted.
        _statusLiveData.value?.let {
            _statusLiveData.postValue(it)
        }
    }

    fun triggerToClearReleasedBackupRecord(items: Collection<BackupRecordItem>) {
        backupStatusScope.launch {
            // Records are processed in batches of 100, each followed by a status re-post. For
            // example, 250 items give batches of 100, 100 and 50.
            items.chunked(100) { clearReleasedBackupRecord(it) }
        }
    }

    fun forceStartService() {
        // Ignored while media is being reorganised. When it does start, the progress total is
        // reset first so progress restarts from the new queue size.
        if (!isOrganizing()) {
            resetCurrentUploadTotalCount()
            PBServiceManager.forceStartService()
        }
    }

    private val backupSourceMode: BackupSettings.BackupSourceMode get() = backupSettings.getBackupSourceMode()

    val backupSourceModeStr: String
        get() {
            return backupSourceMode.let {
                // Custom modes show the user's folder selection; other modes use the mode's string
                // form.
                if (it.isCustom) {
                    backupSettings.getSelectionCustomDisplayString()
                } else {
                    it.toString()
                }
            }
        }

    private fun cleanAllRecord() {
        for (uri in backupSettings.getAllExternalSourceSet()) {
            backupDbManager.clearBackupRecord(uri)
        }
    }

    fun saveConfig(backupConfig: BackupConfig, localBackupChooseResult: FolderChooseResult) {
        // The custom folder selection is saved before the mode is set and
        // refreshCurrentBackupFolderSet runs, so the refresh can use the new selection.
        if (backupConfig.isBackupFolderCustom()) {
            saveCustomData(localBackupChooseResult)
        }
        with(backupSettings) {
            setBackupSourceMode(backupConfig.backupSourceMode)
            // The wifi-only setting is the inverse of useCellular. Charge-only is always turned
            // off here.
            setUploadWifiOnly(!backupConfig.useCellular)
            setUploadPhotoOnly(backupConfig.doNotBackupVideos)
            setUploadChargeOnly(false)
            refreshCurrentBackupFolderSet()
            // The activation flag is left unchanged during reorganisation; startServiceAfterReorg
            // sets it afterwards.
            if (!isOrganizing()) {
                setBackupActivated(backupConfig.backupEnable)
            }
        }
    }

    private fun saveCustomData(localBackupChooseResult: FolderChooseResult) {
        with(syPhotoBackup.backupSettings) {
            setBackupCustomFolderSetExternal(localBackupChooseResult.selectFolderSet)
            setBackupCustomDCIMChecked(localBackupChooseResult.isDCIMSelected)
        }
    }

    fun saveBackupRuleForTurnOn(currentBackupConfig: BackupConfig, rule: BackupRule) {
        if (currentBackupConfig.backupSourceMode.isCustom) {
            backupSettings.refreshCurrentBackupFolderSet()
        }

        // NOW writes marker records for every backup folder, ALL clears the records of every
        // external source, and any other rule changes nothing beyond the folder refresh.
        when (rule) {
            BackupRule.NOW -> resetInitializedBackupServiceTiming()
            BackupRule.ALL -> cleanAllRecord()
            else -> {}
        }
    }

    fun resetInitializedBackupServiceTiming() {
        backupSettings.getBackupFolderSetExternal().forEach { dir ->
            markInitializedBackupServiceTiming(dir)
        }
    }

    private fun markInitializedBackupServiceTiming(dir: String) {
        // Writes one marker for images and one for videos in the same folder.
        backupDbManager.insertCurrentFakeBackupRecord(MediaStoreSource.EXTERNAL_IMAGE, dir)
        backupDbManager.insertCurrentFakeBackupRecord(MediaStoreSource.EXTERNAL_VIDEO, dir)
    }

    internal val beeDriveUploadProgress: Float
        get() = getCurrentProgress().fractionCompleted

    private fun resetCurrentUploadTotalCount() {
        currentUploadTotalCount = 0
    }

    private val totalItemCount: Int
        get() {
            return currentUploadTotalCount
        }

    internal val unUploadItemCount: Int
        get() {
            return remainItemCount
        }

    private val processedItemCount: Int
        get() {
            // Total minus remaining. This stays non-negative because getCurrentProgress raises the
            // total to at least the remaining count before it is read.
            return totalItemCount - unUploadItemCount
        }

    private fun isUploadWifiOnly(): Boolean {
        return backupSettings.isUploadWifiOnly()
    }

    private var currentBackupTaskInfo = BackupTaskInfo("", "")

    data class BackupTaskInfo(
        val folderPath: String,
        private val fileName: String
    ) {
        // Collapses repeated slashes. For example, folder "DCIM/" with file "a.jpg" first gives
        // "DCIM//a.jpg", then "DCIM/a.jpg".
        val filePath: String
            get() = "$folderPath/$fileName".replace(Regex("/+"), "/")

        init {
            fileName.contains("/")
        }
    }

    /**
     * Used as the path source for the drive name and path error messages in backupState.
     */
    fun setCurrentBackupTask(backupTask: BackupQueueTable) {
        currentBackupTaskInfo = currentBackupTaskInfo.copy(
            folderPath = backupTask.path,
            fileName = backupTask.fileName
        )
    }

    /**
     * Each state carries the string resource used as its title.
     */
    enum class DisplayProgressState(@StringRes val stateTitle: Int) {
        ERROR(R.string.str_photo_backup_status_suspended),
        PREPARING(R.string.str_upload_state_prepare_file),
        UPLOADING(R.string.photo_backup_state_backing_up),
        COMPLETE(R.string.photo_backup_completed)
    }

    fun isBackupPendingAndNotReconnectStatus(): Boolean {
        // RECONNECTING is excluded even when the service otherwise counts as pending.
        return isBackupPending() && serviceStatus != ServiceStatus.RECONNECTING
    }

    /**
     * Whether the service is in one of its active states.
     */
    fun isAllowSleepTimeBackup(): Boolean {
        // Only these five statuses return true. Any other status, such as ERROR_API or
        // ERROR_EXCEED_QUOTA, returns false.
        return (
            serviceStatus == ServiceStatus.WAITING ||
                serviceStatus == ServiceStatus.UPLOADING ||
                serviceStatus == ServiceStatus.STARTED ||
                serviceStatus == ServiceStatus.RECONNECTING ||
                serviceStatus == ServiceStatus.PREPARING
            )
    }
}
