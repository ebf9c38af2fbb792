/*
 * Backs the settings screen by merging local state (log flag, analytics flag, measured cache
 * usage) with the cache limit, connection and photo-format flows from configRepository into one
 * SettingsUiState stream. User actions write through the repositories inside launchOnIO, then copy
 * the reread values into viewModelState so uiState re-emits. Cache housekeeping runs on every
 * cache limit emission: the download cache folder is measured and deleted once usage reaches the
 * limit, unless a download task is queued.
 */
package com.zalvono.pssd.ui.settings

import androidx.lifecycle.viewModelScope
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.datasource.repo.SettingsRepository
import com.zalvono.pssd.repository.DownloadFileTaskRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.ui.base.PairStateManager
import com.zalvono.pssd.util.FileUtils
import com.zalvono.sylib.data.SynoURL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val pssdRepository: PSSDRepository,
    private val settingsRepository: SettingsRepository,
    private val pathRepository: PathRepository,
    private val configRepository: ConfigRepository,
    private val downloadFileTaskRepository: DownloadFileTaskRepository,
    private val resourceRepository: ResourceRepository,
    private val fileHelperRepository: FileHelperRepository,
    private val stateManager: PairStateManager,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel(ioDispatcher) {

    /**
     * Counts calls to checkToEnableLogSetting and is reset to zero after every third one.
     */
    private var easterEggCount = 0

    /**
     * Starts with both flags false and a zero Long until init and refreshCacheUsage fill in real
     * values.
     */
    private val viewModelState = MutableStateFlow(
        ViewModelState(
            false,
            false,
            0L
        )
    )

    /**
     * Re-emits whenever any of the four sources changes, and reduces the connection to a boolean
     * through isNotDefault. Eager sharing gives the screen a value at once: the initial limit of
     * 524288000 with photo merging on.
     */
    val uiState: StateFlow<SettingsUiState> = combine(
        viewModelState,
        configRepository.cacheLimit,
        configRepository.connection,
        configRepository.mergePhotoEnable
    ) { state, cacheLimit, connection, mergePhotoEnable ->
        state.toUiState(connection.isNotDefault(), cacheLimit, mergePhotoEnable, resourceRepository)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        viewModelState.value.toUiState(
            false,
            524288000L,
            true,
            resourceRepository
        )
    )

    init {
        // Loads the stored flags once at creation so the switches show persisted values rather
        // than the false defaults.
        launchOnIO {
            viewModelState.update {
                it.copy(
                    isLogSettingEnabled = settingsRepository.isLogSettingEnabled(),
                    isAnalyticsEnable = settingsRepository.isAnalyticsEnable()
                )
            }
        }

        // Whenever the cache limit is emitted, clear the cache if the current usage is over it
        viewModelScope.launch {
            configRepository.cacheLimit.collect {
                checkToClearDownloadCache()
            }
        }
    }

    fun checkToEnableLogSetting() {
        launchOnIO {
            ++easterEggCount
            // Taps 1 and 2 do nothing. Tap 3 flips the stored flag and resets the counter, so tap
            // 6 flips it back.
            if (easterEggCount == 3) {
                val newState = !settingsRepository.isLogSettingEnabled()
                settingsRepository.setLogSettingEnabled(newState)

                viewModelState.update {
                    it.copy(isLogSettingEnabled = settingsRepository.isLogSettingEnabled())
                }

                easterEggCount = 0
            }
        }
    }

    /**
     * Inverts the stored value, then rereads it, so the UI mirrors what the repository kept.
     */
    fun switchAnalyticsSetting() {
        launchOnIO {
            val oldState = settingsRepository.isAnalyticsEnable()
            settingsRepository.setAnalyticsEnable(!oldState)
            viewModelState.update {
                it.copy(isAnalyticsEnable = settingsRepository.isAnalyticsEnable())
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread and may return null.
     */
    fun getSynoURL(): SynoURL? {
        return pssdRepository.composeConnectionToSynoUrl()
    }

    fun unpair() {
        // Only signals the request. The actual unpairing is left to whoever observes the state
        // manager.
        stateManager.notifyRequestUnpair()
    }

    /**
     * No local state is touched. The new limit reaches uiState through the cacheLimit flow, which
     * also triggers the init collector's cache check.
     */
    fun changeCacheLimit(cacheLimit: Long) {
        launchOnIO {
            configRepository.saveCacheLimit(cacheLimit)
        }
    }

    fun refreshCacheUsage() {
        launchOnIO {
            val downloadCacheFolder = pathRepository.getDownloadCacheDirectoryFile()
            val cacheUsage = FileUtils.calculateFolderSize(downloadCacheFolder)
            viewModelState.update { it.copy(cacheUsage = cacheUsage) }
        }
    }

    fun clearCache() {
        launchOnIO {
            val downloadCacheFolder = pathRepository.getDownloadCacheDirectoryFile()
            fileHelperRepository.deleteRecursively(downloadCacheFolder)
            // Launches its own coroutine, which measures the folder after the deletion above has
            // finished.
            refreshCacheUsage()
        }
    }

    /**
     * Reads the limit with first() instead of taking an emitted value.
     */
    internal fun checkToClearDownloadCache() {
        launchOnIO {
            // Skip while a download task is pending
            val isDownloading = downloadFileTaskRepository.getTopTask() != null

            if (isDownloading) {
                return@launchOnIO
            }

            val downloadCacheFolder = pathRepository.getDownloadCacheDirectoryFile()
            val currentCacheUsage = FileUtils.calculateFolderSize(downloadCacheFolder)
            val cacheLimit = configRepository.cacheLimit.first()

            // The whole folder is deleted, not trimmed. For example, usage 600 with limit 500
            // clears everything, and usage exactly equal to the limit also clears.
            if (currentCacheUsage >= cacheLimit) {
                fileHelperRepository.deleteRecursively(downloadCacheFolder)
                refreshCacheUsage()
            }
        }
    }

    fun changePhotosDisplayFormat(isOriginalFormat: Boolean) {
        launchOnIO {
            // The flag is saved unchanged as the merge-photo setting, and uiState picks it up
            // through mergePhotoEnable.
            configRepository.saveMergePhotoEnable(isOriginalFormat)
        }
    }
}
