/*
 * Gives screen ViewModels a shared unpair flow and a cancellable compatibility check, all
 * reporting to the UI through one-shot events in uiStatusLiveData. When observeUnpairRequest sees
 * RequestUnpair it posts ShowUnpairedDialog and, only if a config is stored, runs unPair. unPair
 * starts two concurrent coroutines: one in AppLoginScope drops uploads, downloads and caches and
 * then calls the remote unpair, while one in viewModelScope wraps cleanRecord between
 * ShowProgressBar and DismissProgressBar. checkCompatibility keeps its coroutine in checkJob and
 * skips the server check when the session failure shows the device is unpaired.
 */
package com.zalvono.pssd.ui.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.zalvono.pssd.datasource.AppLoginScope
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.base.isErrorCodeDueToUnpaired
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.extension.post
import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.model.PhotoListType
import com.zalvono.pssd.old.folder.chooser.LocalBackupChooseManager
import com.zalvono.pssd.repository.DownloadFileTaskRepository
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.repository.PhotosRepository
import com.zalvono.pssd.ui.files.DownloadFileWorker
import com.zalvono.pssd.ui.upload.UploadTaskQueue
import com.zalvono.pssd.util.CompatibilityChecker
import com.zalvono.pssd.util.SingleLiveData
import com.zalvono.pssd.util.reorgmedia.ReorgMediaServiceManager
import com.zalvono.syphotobackup.core.BackupSettings
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

open class BaseBeeDriveViewModel : ViewModel(), KoinComponent {
    private val configRepository: ConfigRepository by inject()
    private val backupStatusManager: BackupStatusManager by inject()
    private val pssdRepository: PSSDRepository by inject()
    private val uploadTaskQueue: UploadTaskQueue by inject()
    private val pairStateManager: PairStateManager by inject()
    private val workManager: WorkManager by inject()
    private val downloadFileTaskRepository: DownloadFileTaskRepository by inject()
    private val pathRepository: PathRepository by inject()
    private val photosRepository: PhotosRepository by inject()
    private val fileHelperRepository: FileHelperRepository by inject()
    private val filesRepository: FilesRepository by inject()
    private val backupSourceManager: LocalBackupChooseManager by inject()
    private val reorgMediaServiceManager: ReorgMediaServiceManager by inject()
    /**
     * Lets a new checkCompatibility call or cancelCompatibilityCheck cancel the running check; it
     * is null before the first check and after cancelCompatibilityCheck.
     */
    private var checkJob: Job? = null

    /**
     * Each onEvent call posts here, so observers get dialog, wizard and progress-bar requests as
     * one-shot events.
     */
    val uiStatusLiveData = SingleLiveData<UiStatus>()
    private val compatibilityChecker: CompatibilityChecker by inject()

    fun observeUnpairRequest(owner: LifecycleOwner) {
        // The observer is bound to the owner's lifecycle, and only RequestUnpair triggers work.
        pairStateManager.stateLiveData.observe(owner) { state ->
            when (state) {
                PairStateManager.State.RequestUnpair -> {
                    onEvent(UiStatus.ShowUnpairedDialog)
                    // The dialog event is posted at once, but the config check and the teardown
                    // run on IO, and with no stored config nothing is torn down.
                    viewModelScope.launch(Dispatchers.IO) { if (configRepository.haveConfig()) unPair() }
                }
                else -> Unit
            }
        }
    }

    fun onEvent(action: UiStatus) {
        uiStatusLiveData.post(action)
    }

    fun getKnownCompatibilityResult(): CompatibilityChecker.CompatibilityResult? {
        return compatibilityChecker.lastResult
    }

    fun observeCompatibilityResult(
        lifecycleOwner: LifecycleOwner,
        observer: Observer<CompatibilityChecker.CompatibilityResult>
    ) {
        compatibilityChecker.observeCheckResult(lifecycleOwner, observer)
    }

    fun checkCompatibility() {
        // Cancelling first means that rapid repeated calls leave only the newest check running.
        checkJob?.cancel()
        checkJob = viewModelScope.launch(Dispatchers.IO) {
            // step1. check whether the desktop paired (absolutely)
            if (!stillPairedWithTheDesktop()) {
                // no longer paired: skip the compatibility check
                return@launch
            }

            // step2. check compatibility
            compatibilityChecker.checkServerInfo(true)
        }
    }

    private suspend fun stillPairedWithTheDesktop(): Boolean {
        // Only an ApiError failure yields a code, while a success or another failure kind gives
        // null and counts as still paired.
        val webApiErrorCode = (filesRepository.getSession() as? NetworkResult.Failure.ApiError)?.webApiErrorCode
        val unpairedDueToBackupService = webApiErrorCode?.isErrorCodeDueToUnpaired() ?: false
        return !unpairedDueToBackupService
    }

    fun cancelCompatibilityCheck() {
        checkJob?.cancel()
        checkJob = null
    }

    private fun unPair() {
        // It is launched in AppLoginScope rather than viewModelScope, so clearing this ViewModel
        // does not cancel it, and the handler only logs errors.
        AppLoginScope.launch(CoroutineExceptionHandler { _, e -> Timber.tag(TAG).e(e) }) {
            withContext(Dispatchers.IO) {
                // get address for doUnpair()
                val address = pssdRepository.address
                // Pending uploads, download work and caches are cleared before the remote unpair,
                // which uses the address captured above.
                uploadTaskQueue.removeTasks()

                cancelAllDownloadFiles()
                clearCaches()

                // Each emitted result is logged and followed by releaseRetrofit, and
                // AppLoginScope.unpair runs only after the flow completes.
                pssdRepository.doUnpair(address).collect {
                    Timber.tag(TAG).e(it.message())
                    pssdRepository.releaseRetrofit()
                }
                AppLoginScope.unpair()
            }
        }

        // This runs concurrently with the coroutine above, and if cleanRecord throws, the handler
        // still dismisses the progress bar so it is not left showing.
        viewModelScope.launch(CoroutineExceptionHandler { _, e ->
            Timber.tag(TAG).e(e)
            onEvent(UiStatus.DismissProgressBar)
        }) {
            withContext(Dispatchers.Main) {
                onEvent(UiStatus.ShowProgressBar)
            }
            withContext(Dispatchers.IO) {
                cleanRecord()
            }
            withContext(Dispatchers.Main) {
                onEvent(UiStatus.DismissProgressBar)
            }
        }
    }

    private suspend fun cancelAllDownloadFiles() {
        // get() blocks on the WorkManager future, which is acceptable here because the caller
        // already runs on IO.
        val downloadWorkList = workManager.getWorkInfosByTag("download_file_work").get()
        if (downloadWorkList.isEmpty()) return

        // Only the first work item's task_id is read, and a missing id or an unknown task leaves
        // this null.
        val downloadFileTask = downloadWorkList.first().progress.getString("task_id")?.let { taskId ->
            downloadFileTaskRepository.getTask(taskId)
        }

        // The task is looked up before deleteAll because its record is gone afterwards.
        downloadFileTaskRepository.deleteAll()

        if (downloadFileTask != null) {
            DownloadFileWorker.getCheckToDownloadFileCache(downloadFileTask.beeFile)?.cancel()
        }
    }

    private suspend fun clearCaches() {
        // Removes the download and image cache directories, then both the Backup and All photo
        // lists.
        fileHelperRepository.deleteRecursively(pathRepository.getDownloadCacheDirectoryFile())
        fileHelperRepository.deleteRecursively(pathRepository.getGlideCacheDirectoryFile())
        photosRepository.deleteAllPhotoList(PhotoListType.Backup)
        photosRepository.deleteAllPhotoList(PhotoListType.All)
    }

    private suspend fun cleanRecord() {
        RelayUtil.clearAllRelayRecords()
        pssdRepository.clearAllCache()
        // This launches its own coroutine and returns at once, so the reset may finish after the
        // rest of cleanRecord.
        resetBackupSourceDataToAll()
        configRepository.unPair()
        compatibilityChecker.forget()

        pairStateManager.notifyReset()
        reorgMediaServiceManager.cancel()

        backupStatusManager.stopService()
    }

    private fun resetBackupSourceDataToAll() {
        // Failures are only logged, so a failed reset never reaches the caller.
        viewModelScope.launch(CoroutineExceptionHandler { _, e -> Timber.tag(TAG).e(e) }) {
            withContext(Dispatchers.IO) {
                backupSourceManager.resetData(BackupSettings.BackupSourceMode.ALL)
            }
        }
    }

    /**
     * Only posts GoToWizard and clears no pairing data.
     */
    fun unPaired() {
        onEvent(UiStatus.GoToWizard)
    }

    /**
     * Each status is a stateless object, so observers match on the type alone.
     */
    sealed class UiStatus {
        object ShowUnpairedDialog : UiStatus()
        object GoToWizard : UiStatus()
        object ShowProgressBar : UiStatus()
        object DismissProgressBar : UiStatus()
    }

    companion object {
        private const val TAG = "BaseBeeDriveViewModel"
    }
}
