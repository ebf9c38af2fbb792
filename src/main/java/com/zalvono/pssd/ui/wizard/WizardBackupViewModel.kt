/*
 * Backs the wizard step that sets up photo backup: the remote destination folder, the local source
 * (DCIM, all folders or a custom folder set), cellular use and year/month auto-organizing. Screen
 * state reaches the UI three ways: viewModelState is mapped into uiStateFlow, Compose MutableState
 * fields hold the path and loading values, and one-shot UiAction events go out through
 * uiEventLiveData. Starting a backup runs in order: btnStartBackupClick fixes the rule,
 * doBackupAction creates or updates a server session for the chosen path, then the config and rule
 * are saved and the backup service is started. Afterwards onServiceBackupActivated either raises
 * an organize-photos dialog flag or navigates home.
 */
package com.zalvono.pssd.ui.wizard

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalvono.pssd.datasource.local.BackupConfig
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.base.WebApiError
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.lib.backup.BackupRule
import com.zalvono.pssd.lib.backup.BackupState
import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.old.folder.chooser.LocalBackupChooseManager
import com.zalvono.pssd.ui.backup.WizardBackupUiState
import com.zalvono.pssd.ui.common.ErrorIssueBeeDriveMessageDialogHelper
import com.zalvono.pssd.util.SingleLiveData
import com.zalvono.pssd.util.reorgmedia.ReorgMediaServiceManager
import com.zalvono.syphotobackup.core.BackupSettings
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class WizardBackupViewModel : ViewModel(), KoinComponent {
    private val configRepository: ConfigRepository by inject()
    private val pssdRepository: PSSDRepository by inject()
    private val reorgMediaManager: ReorgMediaServiceManager by inject()
    /**
     * Drives the UI state. Every change goes through update, so the map below emits a new
     * WizardBackupUiState; Eagerly keeps that mapping running for the ViewModel's whole life.
     */
    private val viewModelState = MutableStateFlow(ViewModelState.default)

    /**
     * 由 ViewModelState 轉換成 UI state。
     */
    private val _uiStateFlow: StateFlow<WizardBackupUiState> = viewModelState.map { it.toUiState() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ViewModelState.default.toUiState())

    /**
     * Chosen in btnStartBackupClick. It is read when building the saved config, when deciding
     * whether to reset the service timing, and when saving the turn-on rule.
     */
    private var backupRule = BackupRule.ALL

    /**
     * Stays "" until the init coroutine loads it. Until then it differs from remoteBackupRootPath
     * ("---"), so isDefaultPath returns false.
     */
    private val remoteBackupDefaultPath = mutableStateOf("")
    val remoteBackupRootPath = mutableStateOf("---")
    private val backupStatusManager: BackupStatusManager by inject()
    private var remoteBackupFolderFileId = ""

    /**
     * Show Error Dialog Helper
     */
    val errorIssueDialogHelper: ErrorIssueBeeDriveMessageDialogHelper = ErrorIssueBeeDriveMessageDialogHelper("", "", "")

    /**
     * The default path loads asynchronously. Any exception there becomes ShowErrorMsg(null)
     * through launchWithExceptionHandler instead of crashing.
     */
    init {
        launchWithExceptionHandler {
            remoteBackupDefaultPath.value = pssdRepository.getDefaultRemoteBackupPath()
            remoteBackupRootPath.value = remoteBackupDefaultPath.value
        }

        updateInitViewModelState()
    }

    /**
     * 強制重新發送 UI state。
     */
    private fun forceUpdateUI() {
        // Called after changes to values kept outside viewModelState (MutableState fields and
        // plain vars), so the UI re-reads them.
        viewModelState.update {
            it.forceUpdate()
        }
    }
    /**
     * Loading 是表示目前 Loading 狀態，uiStateFlow 是表示當前的 View
     */
    val isLoading = mutableStateOf(false)

    /**
     * =====
     * Local
     * =====
     */

    // Backup Source
    val currentMobileBackupFoldersPath = mutableStateOf(backupStatusManager.backupSourceModeStr)
    /**
     * This is the mode actually written to BackupConfig. It overrides the rule-based mode in
     * getUserSetting.
     */
    private var backupSourceMode: BackupSettings.BackupSourceMode = BackupSettings.BackupSourceMode.DCIM
    private var backupCustomerSource = ""
    /**
     * Snapshot of the chooser's selection, so an abandoned folder choice can be rolled back with
     * resetBackupSourceSelectFolderSet.
     */
    private var currentSelectFolderSet: HashSet<String> = HashSet()
    private val localBackupChooseManager: LocalBackupChooseManager by inject()

    // Remote folder
    val remoteFolderOpenStatus = mutableStateOf(false)
    val localFolderOpenStatus = mutableStateOf(false)

    /**
     * One dialog flag each for a fresh backup and for one whose state is already Done. The UI
     * clears them through the set...Shown methods.
     */
    private var _shouldShowOrganizePhotosDialog = MutableStateFlow(false)
    val shouldShowOrganizePhotosDialog = _shouldShowOrganizePhotosDialog.asStateFlow()
    private var _shouldShowOrganizePreviousPhotosDialog = MutableStateFlow(false)
    val shouldShowOrganizePreviousPhotosDialog = _shouldShowOrganizePreviousPhotosDialog.asStateFlow()

    val uiStateFlow get() = _uiStateFlow

    val uiEventLiveData = SingleLiveData<UiAction>()

    /**
     * Runs from init. The setter of useCellular does not fire for its initial value, so this seeds
     * viewModelState with it directly.
     */
    private fun updateInitViewModelState() {
        viewModelState.update {
            it.copy(useCellularNetwork = useCellular).forceUpdate()
        }
    }

    /**
     * Assigning a value through switchUseCellular also copies it into viewModelState, so the UI
     * toggle stays in step.
     */
    private var useCellular: Boolean = false
        set(value) {
            field = value
            updateUseCellularNetwork()
        }

    private fun updateUseCellularNetwork() {
        viewModelState.update {
            it.copy(useCellularNetwork = useCellular)
        }
    }

    /**
     * Only error events clear the loading flag. Every other event leaves isLoading unchanged.
     */
    private fun onEvent(uiAction: UiAction) {

        if (uiAction is UiAction.ShowErrorMsg) {
            isLoading.value = false
        }
        uiEventLiveData.value = uiAction
    }

    fun showErrorIssueDialog(message: String, url: String) {
        errorIssueDialogHelper.message = message
        errorIssueDialogHelper.url = url
        errorIssueDialogHelper.showDialog()
    }

    /**
     * true maps to BackupRule.ALL and false to BackupRule.NOW. Loading turns on here and is
     * cleared only by an error event.
     */
    fun btnStartBackupClick(allPhotos: Boolean) {
        isLoading.value = true

        backupRule = when (allPhotos) {
            true -> BackupRule.ALL
            else -> BackupRule.NOW
        }

        onEvent(UiAction.StartBackupClickEvent)
    }

    fun navigateToHomeActivity() {
        onEvent(UiAction.OpenHomeActivity)
    }

    /**
     * If the user kept the default path, a newly generated default path is stored in
     * configRepository and shown before the session is created with it.
     */
    fun doBackupAction() {
        launchWithExceptionHandler {
            if (isDefaultPath()) {
                configRepository.defaultRemoteBackupPath = pssdRepository.generateDefaultRemoteBackupPath()
                remoteBackupRootPath.value = configRepository.defaultRemoteBackupPath
            }

            isLoading.value = true
            checkSession()
        }
    }

    /**
     * Runs on IO. A successful create, or an ApiError saying the session already exists, both
     * continue with updateSession. Any other ApiError is posted on Main with its WebApiError so
     * the screen can show it.
     */
    private suspend fun checkSession() {
        withContext(Dispatchers.IO) {
            val sessionResult = pssdRepository.createSession(remoteBackupRootPath.value, false).first()
            // 若後端已建立 session，則改為更新 session
            if (sessionResult is NetworkResult.Failure.ApiError && sessionResult.webApiError?.isSessionAlreadyCreated() == true) {
                updateSession()
            } else {
                if (sessionResult is NetworkResult.Failure.ApiError) {
                    withContext(Dispatchers.Main) {
                        onEvent(UiAction.ShowErrorMsg(sessionResult.webApiError))
                    }
                } else if (sessionResult is NetworkResult.Success) {
                    updateSession()
                }
            }
        }
    }

    /**
     * backupSourceMode is assigned twice. The second assignment, from the wizard's chosen mode, is
     * the one saved, so the rule-based DCIM/ALL value has no effect. The remote root path is read
     * from configRepository after updateSession has called setRemoteBackupFolder.
     */
    private suspend fun getUserSetting(): BackupConfig {
        val backupConfig = configRepository.getBackupConfig()
        backupConfig.backupEnable = true
        backupConfig.backupSourceMode = if (backupRule == BackupRule.NOW) BackupSettings.BackupSourceMode.DCIM else BackupSettings.BackupSourceMode.ALL
        backupConfig.useCellular = useCellular
        backupConfig.remoteBackupRootPath = configRepository.getRemoteBackupFolderPath()
        backupConfig.backupSourceMode = backupSourceMode
        backupConfig.backupCustomerSource = backupCustomerSource
        backupConfig.shouldAutoOrganizeYearMonthFolder = autoOrganizeYearMonthFolder
        return backupConfig
    }

    /**
     * Inherits the IO context from checkSession. On success the steps run in order: store the
     * folder, reset the timing for NOW, persist the config and rule, then force the service to
     * start. Any failure posts ShowErrorMsg(null) on Main.
     */
    private suspend fun updateSession() {
        val updateSessionResult = pssdRepository.updateSession(remoteBackupRootPath.value, false).first()

        if (updateSessionResult is NetworkResult.Success) {
            configRepository.setRemoteBackupFolder(remoteBackupRootPath.value)

            checkResetInitializedBackupServiceTiming()
            saveBackConfigAndRule()
            backupStatusManager.forceStartService()
        } else {
            withContext(Dispatchers.Main) {
                onEvent(UiAction.ShowErrorMsg(null))
            }
        }
    }

    /**
     * The same BackupConfig is saved to configRepository and handed to backupStatusManager,
     * together with the chooser's current folder selection and the backup rule.
     */
    private suspend fun saveBackConfigAndRule() {
        val userSetting = getUserSetting()
        configRepository.saveBackupConfig(userSetting)

        val selectFolderSet = localBackupChooseManager.getLocalBackupChooseResult()
        backupStatusManager.saveConfig(userSetting, selectFolderSet)
        backupStatusManager.saveBackupRuleForTurnOn(userSetting, backupRule)
    }

    /**
     * Only the NOW rule (back up from now on) resets the service's initialized timing. ALL leaves
     * it untouched.
     */
    private fun checkResetInitializedBackupServiceTiming() {
        if (backupRule == BackupRule.NOW) {
            backupStatusManager.resetInitializedBackupServiceTiming()
        }
    }

    /**
     * =====
     * Action
     * =====
     */
    fun switchUseCellular(isOn: Boolean){
        useCellular = isOn
    }

    /**
     * =====
     * Folder
     * =====
     */
    fun chooseRemoteBackupDefaultFolder() {
        // Restores the loaded default path. Setting it makes isDefaultPath true, so doBackupAction
        // will regenerate the path.
        remoteBackupRootPath.value = getDefaultCreateFolderPath()

        forceUpdateUI()
    }

    fun chooseRemoteBackupFolder() {
        onEvent(UiAction.ChooseRemoteBackupFolder)
    }

    fun getDefaultCreateFolderPath(): String {
        return remoteBackupDefaultPath.value
    }

    /**
     * Only the display path feeds the session calls. The file id is just stored.
     */
    fun setRemoteFolderPath(displayPath: String, fileId: String) {
        remoteBackupRootPath.value = displayPath
        remoteBackupFolderFileId = fileId
        forceUpdateUI()
    }

    fun shouldShowAutoOrganizeFolder(): Flow<Boolean> {
        return configRepository.isReorgMediaByDateSupported
    }

    /**
     * Read when building BackupConfig and when deciding on the organize dialog. Setting it
     * refreshes the UI.
     */
    var autoOrganizeYearMonthFolder = false
        set(open) {
            field = open
            forceUpdateUI()
        }

    /**
     * Plain string equality. For example, if the loaded default is "A" and the user picked "A",
     * the result is true; any other folder gives false.
     */
    fun isDefaultPath(): Boolean {
        return remoteBackupRootPath.value == getDefaultCreateFolderPath()
    }

    /**
     * Coroutine
     */
    private fun launchWithExceptionHandler(action: suspend CoroutineScope.() -> Unit) {
        // The exception itself is discarded and the user sees a generic error. Cancellation of
        // viewModelScope does not reach this handler.
        val exceptionHandler = CoroutineExceptionHandler { _, _ ->
            onEvent(UiAction.ShowErrorMsg(null))
        }
        viewModelScope.launch(exceptionHandler) { action() }
    }

    /**
     * =====
     * Local Folder
     * =====
     */
    fun getCurrentMobileBackupMode(): BackupSettings.BackupSourceMode {
        return backupSourceMode
    }

    /**
     * The label is the literal "DCIM", not a localized string. Only the custom mode builds its
     * text from resources and the selection.
     */
    fun chooseLocalBackupDefaultFolder() {
        backupSourceMode = BackupSettings.BackupSourceMode.DCIM
        currentMobileBackupFoldersPath.value = "DCIM"
        forceUpdateUI()
    }

    fun chooseLocalBackupAllFolder() {
        backupSourceMode = BackupSettings.BackupSourceMode.ALL
        currentMobileBackupFoldersPath.value = "ALL"
        forceUpdateUI()
    }

    fun chooseLocalBackupFolder() {
        onEvent(UiAction.ChooseLocalBackupFolder(backupSourceMode))
    }

    /**
     * Copies the set so later edits in the chooser do not change the snapshot.
     */
    fun saveBackupSourceSelectFolderSet() {
        currentSelectFolderSet = HashSet(localBackupChooseManager.selectFolderSet)
    }

    /**
     * Writes a copy back, so the snapshot stays intact if the chooser is edited again.
     */
    fun resetBackupSourceSelectFolderSet() {
        localBackupChooseManager.selectFolderSet = HashSet<String>(currentSelectFolderSet)
        forceUpdateUI()
    }

    /**
     * Switches to CUSTOM and stores the selection as one "|"-joined string. For example, {"A","B"}
     * becomes "A|B" or "B|A", because HashSet order is not fixed.
     */
    fun localBackupCustomerChooserDone(context: Context) {
        backupSourceMode = BackupSettings.BackupSourceMode.CUSTOM
        currentMobileBackupFoldersPath.value = getBackupSourceInfoText(context, backupSourceMode, localBackupChooseManager)
        backupCustomerSource = localBackupChooseManager.selectFolderSet.joinToString(separator = "|")
        forceUpdateUI()
    }

    /**
     * CUSTOM text comes from the backup settings using the DCIM flag and the selected folders.
     * Other modes use the mode's own display string resource.
     */
    private fun getBackupSourceInfoText(context: Context, source: BackupSettings.BackupSourceMode, backupSourceManager: LocalBackupChooseManager) =
        when (source) {
            BackupSettings.BackupSourceMode.CUSTOM ->
                backupStatusManager.backupSettings.getSelectionCustomDisplayString(
                    backupSourceManager.isDCIMSelected,
                    backupSourceManager.selectFolderSet
                )
            else -> context.getString(source.displayId)
        }

    /**
     * Runs after the backup service is active. A failure inside reports a generic error rather
     * than navigating.
     */
    fun onServiceBackupActivated() {
        launchWithExceptionHandler {
            if (shouldShowOrganizePhotosDialog()) {
                setShouldShowOrganizePhotosDialog()
            } else {
                navigateToHomeActivity()
            }
        }
    }

    /**
     * Uses the saved config's remote path. The network check runs only when auto-organize is on,
     * because && short-circuits.
     */
    private suspend fun shouldShowOrganizePhotosDialog(): Boolean {
        val path = configRepository.getBackupConfig().remoteBackupRootPath
        val shouldAutoOrganizeYearMonthFolder = autoOrganizeYearMonthFolder
        return shouldAutoOrganizeYearMonthFolder && pssdRepository.hasPhotoOrVideoInBackupFolder(path)
    }


    /**
     * A backup already in the Done state gets the previous-photos dialog. Any other state gets the
     * plain organize dialog.
     */
    fun setShouldShowOrganizePhotosDialog() {
        if (backupStatusManager.backupState == BackupState.Done) {
            _shouldShowOrganizePreviousPhotosDialog.value = true
        } else {
            _shouldShowOrganizePhotosDialog.value = true
        }

    }

    fun setOrganizePhotosDialogShown() {
        _shouldShowOrganizePhotosDialog.value = false
    }

    fun setOrganizePreviousPhotosDialogShown() {
        _shouldShowOrganizePreviousPhotosDialog.value = false
    }

    fun startReorgMedia() {
        reorgMediaManager.start()
    }

    /**
     * One-shot events sent through uiEventLiveData. Only ShowErrorMsg carries an error, and that
     * error is null for failures without a WebApiError.
     */
    sealed class UiAction {

        object StartBackupClickEvent : UiAction()
        object OpenHomeActivity : UiAction()

        class ShowErrorMsg(
            val error: WebApiError?
        ) : UiAction()

        object ChooseRemoteBackupFolder : UiAction()

        object OpenPermissionSetting : UiAction()

        class ChooseLocalBackupFolder(
            val currentBackupSourceMode: BackupSettings.BackupSourceMode
        ) : UiAction()

    }

    companion object {
        private const val TAG = "WizardBackupViewModel"
    }
}
