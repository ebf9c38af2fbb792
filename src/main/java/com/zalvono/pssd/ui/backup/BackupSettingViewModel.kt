/*
 * Backs a backup settings screen by keeping the last applied backup config and an edited working
 * copy, and flags hasConfigChanged whenever that copy differs from the config stored in
 * ConfigRepository. Edits are applied only after the remote session is confirmed: applySettings
 * runs checkSession, which gets the session, creates it on an API error and then updates it when
 * the destination path moved. It then calls saveBackupConfigAndControlBackupService, which saves
 * the config, starts the backup service and may raise an organize-photos dialog instead of
 * navigating back. The screen reads state from Compose mutableStateOf fields, from small
 * StateFlows for dialogs, and from uiStateFlow, which combines the private viewModelState, a
 * one-slot action flow and the backup service state. Actions are written through onEvent and stay
 * in place until the screen clears them with deleteAction.
 */
package com.zalvono.pssd.ui.backup

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.zalvono.pssd.datasource.local.BackupConfig
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.create_session.CreateSessionData
import com.zalvono.pssd.datasource.remote.get_session.GetSessionData
import com.zalvono.pssd.datasource.remote.update_session.UpdateSessionData
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.lib.backup.BackupRule
import com.zalvono.pssd.lib.backup.BackupState
import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.lib.backup.PSSDBackupUploadManager
import com.zalvono.pssd.old.folder.chooser.LocalBackupChooseManager
import com.zalvono.pssd.ui.backup.UiAction.ChooseLocalBackupFolder
import com.zalvono.pssd.ui.backup.UiAction.ChooseRemoteBackupFolder
import com.zalvono.pssd.ui.backup.UiAction.NavigateToBackupSettingScreen
import com.zalvono.pssd.ui.backup.UiAction.NoAction
import com.zalvono.pssd.ui.backup.UiAction.ShowErrorMsg
import com.zalvono.pssd.ui.backup.UiAction.TriggerActionFinish
import com.zalvono.pssd.ui.backup.UiAction.TryToGoBack
import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.ui.common.BeeDriveDialogState
import com.zalvono.pssd.ui.common.ErrorIssueBeeDriveMessageDialogHelper
import com.zalvono.pssd.util.reorgmedia.ReorgMediaServiceManager
import com.zalvono.syphotobackup.core.BackupSettings
import com.zalvono.syphotobackup.item.BackupRecordItem
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackupSettingViewModel(
    private val configRepository: ConfigRepository,
    private val localBackupChooseManager: LocalBackupChooseManager,
    private val pssdRepository: PSSDRepository,
    private val backupStatusManager: BackupStatusManager,
    private val backupUploadManager: PSSDBackupUploadManager,
    private val reorgMediaManager: ReorgMediaServiceManager,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel(ioDispatcher = ioDispatcher) {

    /**
     * Set from the applied configs in saveBackupConfigAndControlBackupService and read right after
     * by setShouldShowOrganizePhotosDialog, which also resets it to false.
     */
    private var isRemotePathChanged = false
    private var wasAutoOrganizeDisabled = false
    /**
     * Holds only screen-level flags such as isLoading and useCellularNetwork; config edits live in
     * currentBackupConfig and reach the UI through forceUpdateUI.
     */
    private val viewModelState = MutableStateFlow(ViewModelState.default)

    /**
     * One slot, not a queue: a newer action overwrites an unhandled one. Because StateFlow skips
     * values equal to the current one, sending the same object action again, such as TryToGoBack,
     * emits nothing until deleteAction puts back NoAction.
     */
    private val _uiEventState = MutableStateFlow<UiAction>(UiAction.NoAction)
    val uiEventState: StateFlow<UiAction> = _uiEventState.asStateFlow()

    /**
     * Eagerly starts collecting when the view model is created, seeded with the manager's current
     * backupState, so value is usable at once, for example by setShouldShowOrganizePhotosDialog.
     */
    val backupStateFlow = backupStatusManager.backupStateFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, backupStatusManager.backupState
    )

    /**
     * Recomputes the UI state whenever any of the three sources emits; the seed uses
     * BackupState.Done until the first combined value arrives.
     */
    val uiStateFlow = combine(
        viewModelState,
        uiEventState,
        backupStateFlow
    ) { state, action, backupState ->
        state.toUiState(action, backupState)
    }.stateIn(
        viewModelScope, SharingStarted.Eagerly, ViewModelState.default.toUiState(UiAction.NoAction, BackupState.Done)
    )
    internal val applySettingsDialogState = mutableStateOf(ApplySettingsDialogState())
    val uploadedItemCount = backupStatusManager.uploadedItemCountFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, 0
    )
    val isInFreeUpSpace: StateFlow<Boolean> = backupStatusManager.isInFreeUpSpaceFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, false
    )
    /**
     * Built on the first call to setupPeriodicLoader or resetPeriodicLoader, so a reset before any
     * setup creates the loader only to stop it.
     */
    private val uploadedItemsPeriodicLoader by lazy {
        backupStatusManager.createUploadedItemPeriodicLoader()
    }

    val remoteFolderOpenStatus = mutableStateOf(false)
    val localFolderOpenStatus = mutableStateOf(false)
    internal val hasConfigChanged = mutableStateOf(false)

    /**
     * The config as last applied; it is replaced only after a successful apply, and
     * resetBackupSettingCurrentConfig rebuilds the working copy from it.
     */
    private var originalBackupConfig = configRepository.getBackupConfig()
    /**
     * Working copy that every UI handler edits; nothing is saved until an apply or disableBackup.
     */
    private var currentBackupConfig = originalBackupConfig.copy()

    //初始是關閉備份
    //1. 若是已經備份過，設定為 RESUME
    //2. 爲尋次備份過，設定為 ALL
    internal val backupRule = mutableStateOf(getInitialBackupRule())
    /**
     * Read once at construction, so it does not follow later backups made while the view model
     * lives.
     */
    internal val hasBackupAtLeastOnce = configRepository.hasBackupAtLeastOnce()

    internal val enableStatus = mutableStateOf(currentConfigEnabled)

    /**
     * Starts from the repository and is replaced only when a generated default path has been saved
     * after a session call.
     */
    private val defaultRemoteBackupPathState = mutableStateOf(pssdRepository.getDefaultRemoteBackupPath())
    val defaultRemoteBackupPath: String
        get() = defaultRemoteBackupPathState.value

    private val currentRemoteBackupPath = mutableStateOf(currentBackupConfig.remoteBackupRootPath)
    private var currentSelectFolderSet = HashSet<String>()
    internal val currentMobileBackupFoldersPath =
        mutableStateOf(backupStatusManager.backupSourceModeStr)
    private val renameDuplicatedFiles = mutableStateOf(currentBackupConfig.conflictFilesStrategy)
    private val _shouldShowOrganizePhotosDialog = MutableStateFlow(false)
    val shouldShowOrganizePhotosDialog: StateFlow<Boolean> = _shouldShowOrganizePhotosDialog
    private val _shouldShowOrganizePreviousPhotosDialog = MutableStateFlow(false)
    val shouldShowOrganizePreviousPhotosDialog: StateFlow<Boolean> = _shouldShowOrganizePreviousPhotosDialog
    private var recordRemoteBackupRootPath = ""

    /**
     * Property initializers and init blocks run in declaration order, so the reset may only touch
     * fields declared above; the cellular dialog state and errorIssueDialogHelper below are not
     * yet set at this point.
     */
    init {
        resetBackupSettingCurrentConfig()
    }

    private val _cellularBackupNoticeDialogState = MutableStateFlow(
        BeeDriveDialogState(show = false)
    )
    val cellularBackupNoticeDialogState: StateFlow<BeeDriveDialogState> = _cellularBackupNoticeDialogState

    val errorIssueDialogHelper = ErrorIssueBeeDriveMessageDialogHelper("", "", "")

    /**
     * Example: backup currently not activated and at least one earlier backup gives RESUME; backup
     * activated, or never backed up, gives ALL.
     */
    private fun getInitialBackupRule(): BackupRule {
        return if (isBackupDisable() && configRepository.hasBackupAtLeastOnce()) BackupRule.RESUME
        else BackupRule.ALL
    }

    internal val originalConfigEnabled: Boolean
        get() = originalBackupConfig.backupEnable

    private var currentConfigEnabled: Boolean
        get() = currentBackupConfig.backupEnable
        set(value) {
            currentBackupConfig.backupEnable = value
        }

    /**
     * Writing through this setter also pushes the new value into viewModelState, because the
     * cellular switch is drawn from uiStateFlow rather than from a Compose state.
     */
    private var currentConfigUseCellularNetwork: Boolean
        get() = currentBackupConfig.useCellular
        set(value) {
            currentBackupConfig.useCellular = value
            updateUseCellularNetwork()
        }

    internal var currentConfigDoNotBackupVideos: Boolean
        get() = currentBackupConfig.doNotBackupVideos
        private set(value) {
            currentBackupConfig.doNotBackupVideos = value
        }

    internal var currentConfigAutoOrganizeYearMonthFolder: Boolean
        get() = currentBackupConfig.shouldAutoOrganizeYearMonthFolder
        private set(value) {
            currentBackupConfig.shouldAutoOrganizeYearMonthFolder = value
        }

    private fun isBackupDisable() = !isBackupActivated()

    //進入備份設定時的初始化
    fun resetBackupSettingCurrentConfig() {
        // Drops any unapplied edits; the chooser is reset from the stored config first so the
        // custom-source string below is built from its restored selection.
        currentBackupConfig = originalBackupConfig.copy()
        localBackupChooseManager.resetDataFromConfig()
        // Folder set joined with "|" in the set's iteration order, e.g. a set of A and B gives
        // "A|B"; an empty set gives an empty string.
        currentBackupConfig.backupCustomerSource =
            localBackupChooseManager.selectFolderSet.joinToString(
                separator = "|", prefix = "", postfix = ""
            )
        currentMobileBackupFoldersPath.value = backupStatusManager.backupSourceModeStr
        renameDuplicatedFiles.value = currentBackupConfig.conflictFilesStrategy
        currentRemoteBackupPath.value = currentBackupConfig.remoteBackupRootPath
        // Also recomputes hasConfigChanged and refreshes the UI after the fields above were
        // restored.
        switchEnable(currentBackupConfig.backupEnable)
        // Runs asynchronously; the remote path shown may change again when the session reply
        // arrives.
        setupInitialRemotePath()
        updateInitViewModelState()
    }

    /**
     * Any exception in the fetch is turned into a generic error message instead of propagating.
     */
    private fun setupInitialRemotePath() {
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ ->
            onEvent(ShowErrorMsg(null))
        }

        viewModelScope.launch(coroutineExceptionHandler) {
            withContext(Dispatchers.IO) {
                // If the current path counts as the default, the shown path is first switched to
                // the resolved default path, before the session reply.
                if (checkRemotePathIsDefaultPath()) {
                    currentRemoteBackupPath.value = defaultRemoteBackupPath
                }

                // A successful session reply overrides the stored path with the session
                // destination; on any failure the config path stays as it was.
                getRemoteFolderPath()?.let {
                    currentBackupConfig.remoteBackupRootPath = it
                    currentRemoteBackupPath.value = currentBackupConfig.remoteBackupRootPath
                    recordRemoteBackupRootPath = currentRemoteBackupPath.value
                    checkConfigChanged()
                    forceUpdateUI()
                }
            }
        }
    }

    /**
     * Config edits do not change viewModelState's own fields, so each handler calls this to push a
     * new state through forceUpdate and let uiStateFlow emit again.
     */
    private fun forceUpdateUI() {
        viewModelState.update {
            it.forceUpdate()
        }
    }

    /**
     * Unlike updateUseCellularNetwork, this also forces an emission, so the first state after a
     * reset reaches the screen even when useCellularNetwork is unchanged.
     */
    private fun updateInitViewModelState() {
        viewModelState.update {
            it.copy(
                useCellularNetwork = currentConfigUseCellularNetwork
            ).forceUpdate()
        }
    }

    private fun updateUseCellularNetwork() {
        viewModelState.update {
            it.copy(useCellularNetwork = currentConfigUseCellularNetwork)
        }
    }

    /**
     * Returns true only when the session step succeeded and the config was saved; every failure
     * kind is shown as an error, with the API error details passed on only for ApiError.
     */
    private suspend fun makeSureSessionAndApplySettings(): Boolean {
        return when (val result = checkSession()) {
            is NetworkResult.Success -> {
                saveBackupConfigAndControlBackupService()
                true
            }
            is NetworkResult.Failure -> {
                when (result) {
                    is NetworkResult.Failure.HttpError -> onEvent(ShowErrorMsg(null))
                    is NetworkResult.Failure.ApiError -> onEvent(ShowErrorMsg(result.webApiError))
                    is NetworkResult.Failure.Exception -> onEvent(ShowErrorMsg(null))
                }
                false
            }
        }
    }

    /**
     * Example traces: get succeeds then update; get fails with an API error then create, and on
     * success update; get fails with an HTTP error or exception and that failure is returned
     * without trying create.
     */
    private suspend fun checkSession(): NetworkResult<*> {
        var result: NetworkResult<*> = doGetSession()
        if (result is NetworkResult.Failure.ApiError) {
            result = createSession()
        }
        // Update runs after a successful get or create, so a changed destination path is sent even
        // when the session already existed.
        when (result) {
            is NetworkResult.Success -> result = updateSession()
            is NetworkResult.Failure -> {}
        }
        return result
    }

    private suspend fun createSession(): NetworkResult<CreateSessionData> {
        // A generated path is used only when the current path counts as the default and no default
        // path is cached yet; otherwise the path shown on screen is sent.
        val shouldUseGeneratedDefaultRemoteBackupPath =
            checkRemotePathIsDefaultPath() && pssdRepository.isDefaultRemoteBackupPathCacheExist()
                .not()
        val remoteBackupPath = if (shouldUseGeneratedDefaultRemoteBackupPath.not()) {
            getCurrentRemoteBackupPath()
        } else {
            pssdRepository.generateDefaultRemoteBackupPath()
        }
        val result = doCreateSession(remoteBackupPath)
        when (result) {
            is NetworkResult.Success -> {
                // On success a generated path is cached and also written back into the working
                // config, so the save that follows stores it.
                checkToSaveDefaultRemoteBackupPath(
                    shouldUseGeneratedDefaultRemoteBackupPath,
                    remoteBackupPath
                )
            }
            is NetworkResult.Failure -> {}
        }

        // A session that already exists counts as a successful creation
        return if (result is NetworkResult.Failure.ApiError && result.webApiError
                ?.isSessionAlreadyCreated() == true
        ) NetworkResult.Success(CreateSessionData()) else result
    }

    /**
     * Returns a synthetic success when nothing needs sending, so checkSession can treat "no
     * change" the same as a completed update.
     */
    private suspend fun updateSession(): NetworkResult<UpdateSessionData> {
        // Compares the working config's path with the path ConfigRepository holds, not with
        // originalBackupConfig.
        if (!isRemoteBackupPathChanged()) return NetworkResult.Success(UpdateSessionData())

        // Same choice as in createSession: generate a path only for the default path with nothing
        // cached.
        val shouldUseGeneratedDefaultRemoteBackupPath =
            checkRemotePathIsDefaultPath() && pssdRepository.isDefaultRemoteBackupPathCacheExist()
                .not()
        val remoteBackupPath = if (shouldUseGeneratedDefaultRemoteBackupPath.not()) {
            currentRemoteBackupPath.value
        } else {
            pssdRepository.generateDefaultRemoteBackupPath()
        }

        val result = doUpdateSession(remoteBackupPath)
        when (result) {
            is NetworkResult.Success -> {
                checkToSaveDefaultRemoteBackupPath(
                    shouldUseGeneratedDefaultRemoteBackupPath, remoteBackupPath
                )
            }

            is NetworkResult.Failure -> {}
        }

        return result
    }

    /**
     * Does nothing for a user-chosen path; for a generated one it caches it, updates the shown
     * default and selects it in the working config.
     */
    private fun checkToSaveDefaultRemoteBackupPath(
        shouldUseGeneratedDefaultRemoteBackupPath: Boolean, remoteBackupPath: String
    ) {
        if (shouldUseGeneratedDefaultRemoteBackupPath) {
            pssdRepository.setDefaultRemoteBackupPath(remoteBackupPath)
            setDefaultRemoteBackupPath(remoteBackupPath)
            // This goes through updateRemoteBackupRootPath, which sets
            // currentBackupConfig.remoteBackupRootPath to the newly generated default.
            chooseRemoteBackupDefaultFolder()
        }
    }

    /**
     * Loading is cleared on both paths: by the last step on normal completion and by the exception
     * handler when anything throws.
     */
    fun applySettings() {
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ ->
            viewModelState.update {
                it.copy(
                    isLoading = false
                )
            }
            onEvent(ShowErrorMsg(null))
        }

        // Runs on IO because the session calls, saving and the folder-content check below suspend
        // or block.
        viewModelScope.launch(Dispatchers.IO + coroutineExceptionHandler) {
            viewModelState.update { it.copy(isLoading = true) }
            val isSuccessfullyApplySettings = makeSureSessionAndApplySettings()
            // Navigates back only when the apply succeeded and no organize dialog was raised; when
            // a dialog is raised the screen stays so it can be shown.
            if (isSuccessfullyApplySettings && !setShouldShowOrganizePhotosDialog()) {
                onEvent(TryToGoBack)
            }
            viewModelState.update { it.copy(isLoading = false) }
        }
    }

    /**
     * Saves the disabled config at once without any session check, then stops media reorganizing
     * and the backup service.
     */
    private fun applyDisabled() {
        val isBackupEnabled = currentConfigEnabled // 上面設為 false

        configRepository.saveBackupConfig(currentBackupConfig)
        checkConfigChanged()
        forceUpdateUI()

        reorgMediaManager.cancel()
        backupStatusManager.stopService()
    }

    /**
     * Must run after the session step, because createSession or updateSession may have replaced
     * the remote path in currentBackupConfig.
     */
    private fun saveBackupConfigAndControlBackupService() {
        val isBackupEnabled = currentConfigEnabled
        // Both flags are taken from originalBackupConfig before it is overwritten below; computing
        // them after that line would always see the new values.
        wasAutoOrganizeDisabled = !originalBackupConfig.shouldAutoOrganizeYearMonthFolder
        isRemotePathChanged = originalBackupConfig.remoteBackupRootPath != currentBackupConfig.remoteBackupRootPath
        val isTurnOnToTurnOn = originalConfigEnabled && currentConfigEnabled
        val isTurnOffToTurnOn = !originalConfigEnabled && currentConfigEnabled
        val isLocalFolderChooserAvailable = isLocalFolderChooserAvailable()

        // The source-rule change goes to the chooser only when backup stays on and the current
        // backup state allows the chooser.
        if (isTurnOnToTurnOn && isLocalFolderChooserAvailable) {
            localBackupChooseManager.saveEnableRuleChange(
                currentBackupConfig.backupSourceMode, backupStatusManager
            )
        }

        configRepository.saveBackupConfig(currentBackupConfig)
        // After this, and because the saved config now matches the working copy,
        // checkConfigChanged reports no change.
        originalBackupConfig = currentBackupConfig.copy()
        checkConfigChanged()
        forceUpdateUI()

        val localBackupChooseResult = localBackupChooseManager.getLocalBackupChooseResult()

        backupStatusManager.saveConfig(currentBackupConfig, localBackupChooseResult)
        // The chosen backupRule (ALL or RESUME) is handed over only when backup goes from off to
        // on.
        if (isTurnOffToTurnOn) {
            backupStatusManager.saveBackupRuleForTurnOn(currentBackupConfig, backupRule.value)
        }
        // The service is started on every apply that reaches this point, including an apply that
        // leaves backup off.
        backupStatusManager.forceStartService()
    }

    //region Repository operations
    private suspend fun doGetSession(): NetworkResult<GetSessionData> =
        pssdRepository.getBackupFolderPathFromSession(false).first()

    private suspend fun doCreateSession(destinationPath: String): NetworkResult<CreateSessionData> =
        pssdRepository.createSession(destinationPath, false).first()

    private suspend fun doUpdateSession(destinationPath: String): NetworkResult<UpdateSessionData> =
        pssdRepository.updateSession(destinationPath, false).first()

    private suspend fun isRemoteBackupPathChanged(): Boolean =
        isRemoteBackupPathChangedAccordingToConfigPath()

    /**
     * True when the working path differs from the path ConfigRepository returns, e.g. a folder
     * chosen on screen but not yet applied.
     */
    private suspend fun isRemoteBackupPathChangedAccordingToConfigPath(): Boolean {
        val targetRemoteBackupPath = currentBackupConfig.remoteBackupRootPath
        val remoteBackupPath = configRepository.getRemoteBackupFolderPath()
        return targetRemoteBackupPath != remoteBackupPath
    }

    private fun setDefaultRemoteBackupPath(remoteBackupPath: String) {
        defaultRemoteBackupPathState.value = remoteBackupPath
    }

    fun getCurrentRemoteBackupPath(): String = currentRemoteBackupPath.value
    //endregion

    //region UI change handlers
    fun closeEnableBtn() = switchEnable(false)

    /**
     * Keeps the switch's Compose state and the working config in step, then refreshes the change
     * flag and the UI.
     */
    private fun switchEnable(switch: Boolean) {
        enableStatus.value = switch
        currentConfigEnabled = switch

        checkConfigChanged()
        forceUpdateUI()
    }

    /**
     * Applies the disable straight away and then asks the screen to finish.
     */
    fun disableBackup() {
        currentConfigEnabled = false
        applyDisabled()
        onEvent(TriggerActionFinish)
    }

    private fun checkConfigChanged() {
        hasConfigChanged.value = isConfigChanged()
    }

    /**
     * Compares against the config read from the repository each time, so a save elsewhere also
     * changes the result, not only edits here.
     */
    private fun isConfigChanged(): Boolean {
        val hasConfigChanged =
            configRepository.getBackupConfig().isIdenticalTo(currentBackupConfig).not()
        return hasConfigChanged
    }

    internal fun isTurnOffToTurnOff() = !originalConfigEnabled && !currentConfigEnabled //原本關閉，設定後也是關閉
    fun isBackupActivated() = backupStatusManager.isBackupActivated()
    /**
     * Also true while media reorganizing runs, even with backup itself not activated.
     */
    fun isBackupActivatedVisible(): Boolean {
        return backupStatusManager.isBackupActivated() || backupStatusManager.isOrganizing()
    }

    /**
     * Example: a current path equal to defaultRemoteBackupPath or the literal "_default" both
     * count as the default path.
     */
    fun checkRemotePathIsDefaultPath(): Boolean {
        val remoteBackupRootPath = getCurrentRemoteBackupPath()
        return remoteBackupRootPath == defaultRemoteBackupPath || remoteBackupRootPath == "_default"
    }

    internal fun chooseRemoteBackupDefaultFolder() {
        updateRemoteBackupRootPath(defaultRemoteBackupPath)
    }

    internal fun chooseLocalBackupFolder() {
        onEvent(ChooseLocalBackupFolder(currentBackupConfig.backupSourceMode))
    }

    internal fun setRemoteFolderPath(displayPath: String) {
        updateRemoteBackupRootPath(displayPath)
    }

    /**
     * Every remote path choice funnels through here so the config, the shown path and the change
     * flag move together.
     */
    private fun updateRemoteBackupRootPath(remotePath: String) {
        currentBackupConfig.remoteBackupRootPath = remotePath
        currentRemoteBackupPath.value = currentBackupConfig.remoteBackupRootPath
        checkConfigChanged()
        forceUpdateUI()
    }

    fun getAutoOrganizeYearMonthFolder(): Boolean {
        return currentConfigAutoOrganizeYearMonthFolder
    }

    /**
     * Only marks the working config; reorganizing itself is started separately by startReorgMedia.
     */
    fun setAutoOrganizeYearMonthFolder(enable: Boolean) {
        currentConfigAutoOrganizeYearMonthFolder = enable
        checkConfigChanged()
        forceUpdateUI()
    }

    fun shouldShowAutoOrganizeFolder(): Flow<Boolean> {
        return configRepository.isReorgMediaByDateSupported
    }

    //當重新設定過備份資料夾或此按鈕原本沒有被啟用，才需要展示通知
    private suspend fun setShouldShowOrganizePhotosDialog(): Boolean {
        // Only when the option is on after the apply; it is checked against the remote folder of
        // the applied config.
        if (wasAutoOrganizeDisabled || isRemotePathChanged) {
            if (currentConfigAutoOrganizeYearMonthFolder) {
                val hasPhotoOrVideo =
                    pssdRepository.hasPhotoOrVideoInBackupFolder(currentBackupConfig.remoteBackupRootPath)
                val shouldShowOrganizePhotosDialog = hasPhotoOrVideo
                if (shouldShowOrganizePhotosDialog) {
                    // Example: option just turned on, the folder has photos and backup is Done
                    // gives the previous-photos dialog; with backup still running the other dialog
                    // is shown.
                    if (backupStateFlow.value == BackupState.Done) {
                        _shouldShowOrganizePreviousPhotosDialog.value = true
                    } else {
                        _shouldShowOrganizePhotosDialog.value = true
                    }
                }
                // Returns true when a dialog was raised, which keeps applySettings from sending
                // TryToGoBack.
                isRemotePathChanged = false
                return shouldShowOrganizePhotosDialog
            }
        }
        // Reset on every call so a path change is reported only once per apply.
        isRemotePathChanged = false
        return false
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
     * Snapshot taken before the chooser is opened; the HashSet constructor copies the elements, so
     * later chooser edits do not change it.
     */
    fun saveBackupSourceSelectFolderSet() {
        currentSelectFolderSet = HashSet(localBackupChooseManager.selectFolderSet)
    }

    /**
     * Restores the snapshot when the chooser is cancelled; a fresh HashSet is handed over so the
     * snapshot itself stays untouched.
     */
    fun resetBackupSourceSelectFolderSet() {
        localBackupChooseManager.selectFolderSet = HashSet(currentSelectFolderSet)
    }

    /**
     * Switches the source to CUSTOM and rebuilds both the display text and the stored "|"-joined
     * folder list from the chooser's current selection.
     */
    fun localBackupCustomerChooserDone(context: Context) {
        currentBackupConfig.backupSourceMode = BackupSettings.BackupSourceMode.CUSTOM
        currentMobileBackupFoldersPath.value = getBackupSourceInfoText(
            context, currentBackupConfig.backupSourceMode, localBackupChooseManager
        )
        currentBackupConfig.backupCustomerSource =
            localBackupChooseManager.selectFolderSet.joinToString(
                separator = "|", prefix = "", postfix = ""
            )
        checkConfigChanged()
        forceUpdateUI()
    }

    /**
     * CUSTOM text is built from the DCIM flag and the selected folders; every other mode uses its
     * string resource through displayId.
     */
    private fun getBackupSourceInfoText(
        context: Context, source: BackupSettings.BackupSourceMode,
        backupSourceManager: LocalBackupChooseManager
    ): String {
        return when (source) {
            BackupSettings.BackupSourceMode.CUSTOM -> {
                backupStatusManager.backupSettings.getSelectionCustomDisplayString(
                    backupSourceManager.isDCIMSelected, backupSourceManager.selectFolderSet
                )
            }

            else -> context.getString(source.displayId)
        }
    }

    fun getCurrentMobileBackupMode(): BackupSettings.BackupSourceMode {
        return currentBackupConfig.backupSourceMode
    }

    /**
     * Stores the literal "DCIM" as display text instead of a string resource, and leaves
     * backupCustomerSource as it was.
     */
    fun chooseLocalBackupDefaultFolder() {
        currentBackupConfig.backupSourceMode = BackupSettings.BackupSourceMode.DCIM
        currentMobileBackupFoldersPath.value = "DCIM"
        checkConfigChanged()
        forceUpdateUI()
    }

    fun chooseLocalBackupAllFolder() {
        currentBackupConfig.backupSourceMode = BackupSettings.BackupSourceMode.ALL
        currentMobileBackupFoldersPath.value = "ALL"
        checkConfigChanged()
        forceUpdateUI()
    }

    /**
     * No forceUpdateUI here: useCellularNetwork is a field of viewModelState, so the update it
     * receives already makes uiStateFlow emit.
     */
    fun switchUseCellular(isOn: Boolean) {
        currentConfigUseCellularNetwork = isOn
        updateUseCellularNetwork()
        checkConfigChanged()
    }

    fun switchDoNotBackupVideos(open: Boolean) {
        currentConfigDoNotBackupVideos = open
        checkConfigChanged()
        forceUpdateUI()
    }

    internal fun getDuplicatedFilePolicy(): String {
        return renameDuplicatedFiles.value
    }

    /**
     * The config field is the value that gets saved; the Compose state is what
     * getDuplicatedFilePolicy and the screen read.
     */
    fun duplicateFilesClick(chooseStr: String) {
        currentBackupConfig.conflictFilesStrategy = chooseStr
        renameDuplicatedFiles.value = chooseStr

        checkConfigChanged()
        forceUpdateUI()
    }
    //endregion

    private fun isLocalFolderChooserAvailable(): Boolean {
        return backupStatusManager.backupState.isLocalFolderChooserAvailable()
    }

    fun pauseBackup() {
        backupStatusManager.pauseService()
    }

    fun resumeBackup() {
        backupStatusManager.resumeService()
        backupStatusManager.forceStartService()
    }

    /**
     * The network check runs on IO; the dialog flag is set back on the launching scope's
     * dispatcher.
     */
    fun onUploadSuspendReasonNoWifiClicked() {
        viewModelScope.launch {
            val hasNoNetwork = withContext(Dispatchers.IO) {
                backupStatusManager.hasNoNetworkWhenWifiIsOnly()
            }
            // With no network while limited to Wi-Fi, a cellular notice is shown instead of
            // retrying.
            if (hasNoNetwork) {
                _cellularBackupNoticeDialogState.value =
                    _cellularBackupNoticeDialogState.value.copy(show = true)
            } else {
                retryPhotoBackup()
            }
        }
    }

    fun onCellularBackupNoticeDialogDismiss() {
        _cellularBackupNoticeDialogState.update { it.copy(show = false) }
    }

    fun chooseRemoteBackupFolder() {
        onEvent(ChooseRemoteBackupFolder)
    }

    /**
     * Private: actions are written only by this class; the screen reads uiEventState and clears it
     * with deleteAction.
     */
    private fun onEvent(action: UiAction) {
        _uiEventState.value = action
    }

    /**
     * Must be called after handling an action so that the same action can be sent and seen again.
     */
    fun deleteAction() {
        _uiEventState.value = NoAction
    }

    fun getAllUploadedItems() = backupStatusManager.listAllUploadedBackupRecord()

    fun clearReleasedItems(items: Collection<BackupRecordItem>) =
        backupStatusManager.triggerToClearReleasedBackupRecord(items)

    fun updateIsInFreeUpSpace(isInFreeUpSpace: Boolean) =
        backupStatusManager.updateIsInFreeUpSpace(isInFreeUpSpace)

    /**
     * A new state object is assigned, so Compose sees a change even when the previous state was
     * also a retry.
     */
    internal fun triggerActionConfigChangeForRetry() {
        applySettingsDialogState.value = ApplySettingsDialogState(ApplySettingsDialogState.From.Retry)
    }

    fun switchOnPermissionAllow() {
        switchEnable(true)
    }

    fun switchOnPermissionDisAllow() {
        switchEnable(false)
    }

    fun getShowSpeedUpBottomDrawer() = configRepository.getShowSpeedUpBottomDrawer()

    fun setShowSpeedUpBottomDrawer(showAgain: Boolean) {
        configRepository.saveShowSpeedUpBottomDrawer(showAgain)
    }

    /**
     * Loading runs in viewModelScope, so it stops at the latest when the view model is cleared.
     */
    fun setupPeriodicLoader() {
        uploadedItemsPeriodicLoader.startLoading(viewModelScope)
    }

    fun resetPeriodicLoader() {
        uploadedItemsPeriodicLoader.stopLoading()
    }

    /**
     * Fields are set before showDialog so the dialog opens with the new texts; title defaults to
     * an empty string.
     */
    fun showErrorIssueDialog(title: String = "", message: String, url: String) {
        errorIssueDialogHelper.title = title
        errorIssueDialogHelper.message = message
        errorIssueDialogHelper.url = url
        errorIssueDialogHelper.showDialog()
    }

    //region get remote folder path
    private suspend fun getRemoteFolderPath(): String? {
        // Reads the destination from the session; unlike checkSession it never creates a session
        // when none exists.
        val result = pssdRepository.getBackupFolderPathFromSession(false).first()
        when (result) {
            is NetworkResult.Success -> {
                return result.data.destination
            }

            is NetworkResult.Failure -> {
                // Any failure kind gives null, and the caller then keeps the path it has.
                return null
            }
        }
    }
    //endregion

    /**
     * retry photo backup
     */
    internal fun retryPhotoBackup() {
        // The retry count is reset first so the forced service start begins with a fresh count.
        backupUploadManager.resetRetryCount()
        backupStatusManager.forceStartService()
    }

    /**
     * Skips the retry when a cellular connection is present while backup is limited to Wi-Fi.
     */
    fun retryPhotoBackupWhenDetectNetwork() {
        if (backupStatusManager.hasNetworkFromCellularWhenIsWifiOnly()) {
            return
        }
        retryPhotoBackup()
    }

    fun openFocusBackupGuideSheet() {
        viewModelState.update {
            it.copy(openFocusBackupNoticeDialogRequest = true)
        }
    }

    fun cleanOpenFocusBackupNoticeDialogRequest() {
        viewModelState.update {
            it.copy(openFocusBackupNoticeDialogRequest = false)
        }
    }

    //如果無法連接是 bee drive 則回上一頁
    fun navigateToBackupSettingScreenIfConnected() {
        // The next screen is opened only when the connection check succeeds; otherwise the screen
        // finishes, and both loading flags are cleared before either action.
        launchOnIO {
            viewModelState.update { it.copy(isLoading = true, isLoadingTimeOverOneSecond = false) }
            // Runs in its own coroutine, so the connection check is not held up. isLoadingTimeOverOneSecond
            // turns on only if loading is still shown after 1000 ms, e.g. a 3 s check shows the
            // timeout state from the first second.
            checkLoadingTimeOverOneSecond()
            val isConnected = pssdRepository.checkConnectionFromBeeDrive()
            viewModelState.update {
                it.copy(
                    isLoading = false,
                    isLoadingTimeOverOneSecond = false
                )
            }
            if (isConnected) {
                onEvent(NavigateToBackupSettingScreen)
            } else {
                onEvent(TriggerActionFinish)
            }
        }
    }

    /**
     * Example: a check that ends after 400 ms clears isLoading first, so at 1000 ms the check here
     * sees false and the flag stays off.
     */
    private fun checkLoadingTimeOverOneSecond() {
        launchOnIO {
            val loadingTimeOutDuration = TimeUnit.SECONDS.toMillis(1)
            delay(loadingTimeOutDuration)
            // Re-checks isLoading at the time of the update; if it is still true after a second,
            // the timeout flag is set.
            if (viewModelState.value.isLoading) {
                viewModelState.update { old -> old.copy(isLoadingTimeOverOneSecond = true) }
            }
        }
    }
}
