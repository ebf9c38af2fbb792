/*
 * Lets the user browse remote folders and pick one as the backup target. Each opened folder
 * becomes a FilePanel pushed onto a stack, and the top panel is what the screen shows. Navigating,
 * going back, refreshing and creating a folder each push, pop or replace the top panel and then
 * call setCurrentFilePanel. That call copies the panel's files into fileListStatus, publishes its
 * name and recomputes whether the select button is enabled. Results such as cancel, the chosen
 * path and id, or an error message go out as UiAction events through uiEventLiveData.
 */
package com.zalvono.pssd.ui.backup.folder

import androidx.annotation.StringRes
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.extension.post
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.ui.common.PSFile
import com.zalvono.pssd.ui.common.PSFolder
import com.zalvono.pssd.util.SingleLiveData

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

class RemoteBackupFolderChooseViewModel : ViewModel(), KoinComponent {

    val showProgressBar: MutableState<Boolean> = mutableStateOf(false)
    val showCreateFolderDialog: MutableState<Boolean> = mutableStateOf(false)

    private val pssdRepository: PSSDRepository by inject()
    val fileHelperRepository: FileHelperRepository by inject()

    private var _fileListStatus: SnapshotStateList<PSFile> = mutableStateListOf()

    val fileListStatus: SnapshotStateList<PSFile>
        get() = _fileListStatus

    /**
     * The bottom entry is the root panel and the last entry is the folder on screen, so a size
     * above 1 means the user is inside a subfolder.
     */
    internal val stack: ArrayDeque<FilePanel> = ArrayDeque()

    private val _remoteBackupFolderName: MutableLiveData<String> = MutableLiveData("\\")

    val remoteBackupFolderName: LiveData<String>
        get() = _remoteBackupFolderName

    private val _remoteBackupFolderFileId: MutableLiveData<Long> = MutableLiveData(1)
    private val remoteBackupFolderFileId: LiveData<Long>
        get() = _remoteBackupFolderFileId

    private val _isSelectButtonEnableLiveData: MutableLiveData<Boolean> = MutableLiveData()

    val isSelectButtonEnableLiveData: LiveData<Boolean>
        get() = _isSelectButtonEnableLiveData

    val folderResourceId get() = fileHelperRepository.folderResourceId

    init {
        // Failures are only logged, so a failed root-id check does not stop the screen from
        // opening.
        viewModelScope.launch(CoroutineExceptionHandler { _, t ->
            Timber.tag(TAG).i(t)
        }) {
            pssdRepository.checkRootFolderId(false)
        }
    }

    /**
     * onEvent assigns value directly, so events must be raised on the main thread, as
     * LiveData.setValue requires.
     */
    val uiEventLiveData = SingleLiveData<UiAction>()

    fun onEvent(action: UiAction) {
        uiEventLiveData.value = action
    }

    /**
     * getCurrentFilesInLayer runs right after the fetch coroutine is launched. It does something
     * only if a panel is already on the stack at that moment; otherwise the list is filled later,
     * when the fetched panel arrives.
     */
    fun fetchRootFiles() {
        getRootFilesFromPSSD()
        getCurrentFilesInLayer()
    }

    private fun getRootFilesFromPSSD() {
        // Fetch root folder from PSSD
        viewModelScope.launch(CoroutineExceptionHandler { _, t ->
            Timber.tag(TAG).i(t)
        }) {
            val rootFolderIdResult = pssdRepository.getRootFolderList()
            if (rootFolderIdResult is NetworkResult.Success) {
                // A null or empty root id ends the coroutine quietly, so no panel is pushed and
                // the list stays empty.
                val fileId = rootFolderIdResult.data.firstRootFolderFileID.takeIf { !it.isNullOrEmpty() } ?: return@launch
                val fileModel = pssdRepository.getFileListFlow(fileId)
                // Every Success emission from the flow builds and pushes its own panel, so a flow
                // that emits twice leaves two panels stacked.
                fileModel.collect {
                    if (it is NetworkResult.Success) {
                        val folder = FileModel(
                            fileId = fileId,
                            name = remoteBackupFolderName.value ?: "\\",
                            path = remoteBackupFolderName.value ?: "\\"
                        )
                        val filePanel = FilePanel(PSFolder(folder))
                        it.data.items.forEach { fileModel ->
                            val file = PSFile(fileModel)
                            filePanel.files.add(file)
                        }

                        stack.addLast(filePanel)
                        setCurrentFilePanel(filePanel)
                    }
                }
            }
        }
    }

    // Show the files of the topmost panel, if any
    private fun getCurrentFilesInLayer() {
        if (stack.isNotEmpty()) {
            // This reassigns the backing reference, so fileListStatus from now on returns the top
            // panel's own list object.
            _fileListStatus = stack.last().files
        }
    }

    fun btnFolderClick(folder: FileModel) {
        //navigate into this folder
        viewModelScope.launch(CoroutineExceptionHandler { _, t ->
            Timber.tag(TAG).i(t)
        }) {
            val fileModelListFlow = pssdRepository.getFileListFlow(folder.fileId)
            fileModelListFlow.collect {
                if (it is NetworkResult.Success) {
                    val filePanel = FilePanel(PSFolder(folder))
                    it.data.items.forEach { fileModel ->
                        val file = PSFile(fileModel)
                        filePanel.files.add(file)
                    }
                    stack.addLast(filePanel)
                    setCurrentFilePanel(filePanel)
                }
            }
        }
    }

    /**
     * Toggles the tapped entry and deselects every other entry in the top panel, so at most one
     * entry is selected.
     */
    fun btnChooseClick(folder: FileModel) {
        //change visibility, choose this folder to backup
        var existSelected = false
        if (stack.isNotEmpty()) {
            val filePanel = stack.last()
            filePanel.files.forEach { psFile ->
                if (psFile.item.fileId == folder.fileId) {
                    psFile.isSelected = psFile.isSelected.not()
                    // The double negation works out to existSelected || psFile.isSelected. Tapping
                    // an unselected entry selects it and makes existSelected true; tapping it
                    // again leaves false.
                    if (existSelected.not().and(psFile.isSelected.not()).not()) {
                        existSelected = true
                    }
                } else {
                    psFile.isSelected = false
                }
            }
            setCurrentFilePanel(filePanel)
        }

        // This posts after setCurrentFilePanel has already posted its own value for the same
        // LiveData.
        _isSelectButtonEnableLiveData.post(existSelected)
    }

    internal fun setCurrentFilePanel(filePanel: FilePanel) {
        _fileListStatus.clear()
        _fileListStatus.addAll(filePanel.files)
        _remoteBackupFolderName.value = filePanel.folderName
        // With nothing selected, selecting means taking the open folder itself, so the button is
        // enabled only below the root. Example: stack [root] gives false, and stack [root, A]
        // gives true.
        _isSelectButtonEnableLiveData.post(if (filePanel.files.any { it.isSelected }) true else isNotAtRootLayer())
    }

    private fun isNotAtRootLayer(): Boolean {
        return stack.size > 1
    }

    fun btnCancelClick() {
        onEvent(UiAction.OnBtnCancelClick)
    }

    /**
     * Example: stack [root, A] pops to [root]. The root's selections are cleared, and the button
     * is disabled because the size is now 1.
     */
    fun backArrowClick() {
        //for refresh button status and return to last folder
        stack.removeLastOrNull()
        if (stack.isEmpty()) {
            //press back arrow at root folder, then dismiss
            onEvent(UiAction.OnBtnCancelClick)
        } else {
            stack.last().files.forEach {
                it.isSelected = false
            }
            setCurrentFilePanel(stack.last())
        }
    }

    /**
     * Refetches the top folder and replaces the top panel with a fresh one for the same folder, so
     * the new list reflects the server. With an empty stack nothing happens.
     */
    internal suspend fun refreshCurrentFolder() {
        if (stack.isEmpty()) {
            return
        }
        val currentPanel = stack.last()
        val result = pssdRepository.getFileListFlow(currentPanel.folderId)
        result.collect {
            if (it is NetworkResult.Success) {
                val newPanel = FilePanel(currentPanel.folder)
                it.data.items.forEach { fileModel ->
                    newPanel.files.add(PSFile(fileModel))
                }
                stack.removeLastOrNull()
                stack.addLast(newPanel)
                setCurrentFilePanel(newPanel)
            }
        }
    }

    fun btnSelectClick() {
        val folderId = remoteBackupFolderFileId.value ?: return
        if (stack.isEmpty()) {
            return
        }
        // A selected entry takes priority. If none is selected, the open folder is sent, but only
        // below the root; at the root nothing is emitted.
        val selectedFile = stack.last().files.firstOrNull { it.isSelected }
        if (selectedFile != null) {
            // One file is selected in the current panel.
            onEvent(UiAction.OnBtnSelectClick(selectedFile.item.path, selectedFile.item.fileId))
        } else {
            // None is selected in the current panel.
            if (stack.size > 1) {
                val sourcePanel = stack.last()
                onEvent(UiAction.OnBtnSelectClick(sourcePanel.folder.item.path, sourcePanel.folder.item.fileId))
            }
        }
    }

    fun addFolderClick() {
        showCreateFolderDialog.value = true
    }

    /**
     * The dialog is hidden at once and the progress bar is shown until the request's first result
     * or an exception.
     */
    fun createFolder(newFolderName: String) {
        showCreateFolderDialog.value = false
        showProgressBar.value = true
        viewModelScope.launch(CoroutineExceptionHandler { _, t ->
            Timber.tag(TAG).i(t)
            showProgressBar.value = false
        }) {
            if (stack.isEmpty()) {
                return@launch
            }
            val currentPanel = stack.last()
            pssdRepository.createFolder(currentPanel.folderId, newFolderName).collect { result ->
                showProgressBar.value = false
                when (result) {
                    is NetworkResult.Success -> {
                        // Refreshes the parent so the new folder appears in its list, then pushes
                        // an empty panel for the new folder, taken from the server response, and
                        // shows it.
                        showProgressBar.value = true
                        //refresh current folder to confirm data correctness
                        refreshCurrentFolder()
                        showProgressBar.value = false
                        val subFolder = PSFolder(item = result.data)
                        val newPanel = FilePanel(subFolder)
                        stack.addLast(newPanel)
                        setCurrentFilePanel(newPanel)
                    }

                    else -> {
                        // Any non-Success result is reported with a fixed string resource instead
                        // of the server's message.
                        onEvent(UiAction.ShowMsg(messageResId = R.string.error_failed_to_create_folder))
                    }
                }
            }
        }
    }

    /**
     * One folder level on the stack. files starts empty and is filled by whichever method creates
     * the panel, before it is pushed.
     */
    class FilePanel(
        val folder: PSFolder
    ) {
        val files: SnapshotStateList<PSFile> = mutableStateListOf()

        val folderName: String
            get() = folder.item.name

        val folderId
            get() = folder.item.fileId

        val folderPath
            get() = folder.item.path
    }

    sealed class FolderMode

    /**
     * Select target folder to do backup.
     */
    data class BackupTo(val fromValue: Int = 2) : FolderMode()

    /**
     * Events the screen consumes: cancel or dismiss, a chosen folder as display path plus id, or a
     * message given either as text or as a string resource.
     */
    sealed class UiAction {
        object OnBtnCancelClick : UiAction()

        class OnBtnSelectClick(val displayPath: String, val fileId: String) : UiAction()

        class ShowMsg(
            val message: String? = null,
            @StringRes val messageResId: Int? = null
        ) : UiAction()
    }

    companion object {
        private const val TAG = "RemoteBackupFolderChoos"

        const val KEY_MODE = "mode"
    }
}
