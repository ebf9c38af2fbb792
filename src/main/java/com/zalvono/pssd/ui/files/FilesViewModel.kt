/*
 * Drives a file browser screen over a remote folder tree: it loads the root folder, steps into
 * subfolders and back, pages in more items, creates folders and tracks which items are selected.
 * All screen data lives in one MutableStateFlow of ViewModelState, which is combined with the
 * stored sorting rule into uiState. Every network call runs through launchOnIO and writes its
 * outcome back with update. Each layer the user leaves is pushed onto a deque, so going back
 * restores it without a reload. Late responses are dropped by comparing the folder ID and refresh
 * key captured before a call with the current ones.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.lazy.LazyListState
import androidx.lifecycle.viewModelScope
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.base.NonSuccessNetworkResultException
import com.zalvono.pssd.datasource.remote.converter.BeeFileConverter
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.LoadParam
import com.zalvono.pssd.model.SortingRule
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.ui.common.selection.ItemSelectable
import com.zalvono.pssd.ui.common.selection.SelectionState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class FilesViewModel(
    private val filesRepository: FilesRepository,
    private val configRepository: ConfigRepository,
    private val resourceRepository: ResourceRepository,
    private val beeFileConverter: BeeFileConverter,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel(ioDispatcher), ItemSelectable<BeeFile> {

    /**
     * Single source of truth for the screen; every method reads its current value as a guard and
     * changes it only through update.
     */
    private val viewModelState = MutableStateFlow(ViewModelState.default)

    /**
     * viewModelState is declared above this property so it already exists when this eager
     * collection calls into refreshList.
     */
    private val sortingRule = configRepository.sortingRule
        .distinctUntilChanged()
        .onEach {
            updateDueToListingCriteriaChanged()
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, SortingRule.default)

    /**
     * The initial value is built from the current values of both flows, so uiState holds a valid
     * state before combine emits anything.
     */
    val uiState = combine(viewModelState, sortingRule) { currentViewModelState, currentSortingRule ->
        return@combine currentViewModelState.toUiState(currentSortingRule)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, viewModelState.value.toUiState(sortingRule.value))

    /**
     * Stack of the layers left behind: the last element is the layer just above the current one,
     * and the first is the root layer.
     */
    private val previousFolderLayerStates = ArrayDeque<ViewModelState>()

    init {
        // The first load always starts from the root, because no folder ID is known until the root
        // lookup succeeds.
        refreshRootFolder()
    }

    /**
     * Reloads the first page of whatever layer is shown. The sorting-rule flow,
     * backToPreviousFolder and refreshListByFolderFileID all go through here.
     */
    fun refreshList() {
        launchOnIO {
            if (viewModelState.value.isRootLayer) {
                refreshRootFolder()
            } else {
                refreshFolder()
            }
        }
    }

    /**
     * Two network steps: first resolve the root folder's ID, then load that folder's first page
     * through refreshFolder.
     */
    private fun refreshRootFolder() {
        launchOnIO {
            // Drops the call while any refresh is running, so repeated triggers during a load do
            // not start a second root lookup.
            if (viewModelState.value.loadState.isRefreshing) {
                return@launchOnIO
            }

            viewModelState.update {
                it.updateLoadState(isRefreshing = true)
            }

            when (val rootFolderNetworkResult = filesRepository.getRootFolderList()) {
                is NetworkResult.Failure -> {
                    viewModelState.update {
                        it.updateLoadState(isRefreshing = false)
                            .copy(snackbarMessage = getFailedMessage(rootFolderNetworkResult))
                    }
                }
                is NetworkResult.Success -> {
                    // The ID is stored in the state before refreshFolder runs, because
                    // refreshFolder reads the folder to load from viewModelState.
                    val rootFolderID = rootFolderNetworkResult.data.firstRootFolderFileID
                    if (rootFolderID == null) {
                        viewModelState.update {
                            // In rare cases, we can't find the root folder ID
                            // If this case occurs, show error message to user
                            val updatedState = it.updateLoadState(isRefreshing = false)
                            // Clears the list and shrinks the selections to match, so selections
                            // stay aligned with fileList even when nothing can be shown.
                            updatedState.copy(
                                fileList = emptyList(),
                                selectionState = it.selectionState.setNeweSelections(emptyList()),
                                snackbarMessage = resourceRepository.getString(R.string.error_network_instability)
                            )
                        }
                        return@launchOnIO
                    }
                    viewModelState.update {
                        it.copy(folderFileID = rootFolderID)
                    }
                    // isRefreshing is still true at this point; passing true lets refreshFolder
                    // skip its own guard instead of returning on the flag set by this method.
                    refreshFolder(isRefreshRootFolder = true)
                }
                else -> throw NonSuccessNetworkResultException(rootFolderNetworkResult)
            }
        }
    }

    /**
     * Replaces the current layer's list with its first page. Load-more then continues from the
     * LoadParam reset here.
     */
    private fun refreshFolder(isRefreshRootFolder: Boolean = false) {
        launchOnIO {
            // A refresh already in progress blocks this one, unless it is the root refresh handing
            // over.
            if (viewModelState.value.loadState.isRefreshing && !isRefreshRootFolder) {
                return@launchOnIO
            }

            viewModelState.update {
                it.updateLoadState(isRefreshing = true)
            }

            // The folder ID and sorting rule are captured before the request, so the response can
            // be checked against the state after it arrives.
            val folderFileID = viewModelState.value.folderFileID
            val currentSortingRule = sortingRule.value
            // Any result that is neither Failure nor Success is thrown as
            // NonSuccessNetworkResultException here and in every other request in this class.
            when (val networkResult = filesRepository.getFileList(folderFileID, LoadParam(), currentSortingRule)) {
                is NetworkResult.Failure -> {
                    viewModelState.update {
                        it.updateLoadState(isRefreshing = false)
                            .copy(snackbarMessage = getFailedMessage(networkResult))
                    }
                }
                is NetworkResult.Success -> {
                    val fileList = beeFileConverter.convert(networkResult.data)

                    // The user moved to another folder while this request was running, so the
                    // result belongs to a layer that is no longer shown.
                    if (isInDifferentLayer(folderFileID)) {
                        viewModelState.update {
                            // Cancel updating list if new layer is loading now
                            it.updateLoadState(isRefreshing = false)
                        }
                        return@launchOnIO
                    }
                    // Create new refresh key to indicate the list is refreshed
                    viewModelState.update {
                        // The new refresh key makes any load-more still in flight see
                        // isInDifferentList and discard its page. Resetting loadParam makes the
                        // next page follow this first page.
                        it.updateLoadState(
                            isRefreshing = false,
                            isLoadMoreLocked = false,
                            refreshKey = FilesLoadState.createRefreshKey(),
                            loadParam = LoadParam()
                        ).copy(
                            fileList = fileList,
                            listState = LazyListState(),
                            selectionState = it.selectionState.setNeweSelections(fileList.map { false }),
                            sortingRule = currentSortingRule
                        )
                    }
                }
                else -> throw NonSuccessNetworkResultException(networkResult)
            }
        }
    }

    /**
     * Opens a subfolder: saves the current layer, shows an empty loading layer for the target at
     * once, then fills it with the first page.
     */
    fun goToFolder(beeFile: BeeFile) {
        launchOnIO {
            // isLoading, not isRefreshing, is the guard here, so a pull-to-refresh does not block
            // opening a folder.
            if (viewModelState.value.loadState.isLoading) {
                // Disable multiple loading
                return@launchOnIO
            }

            // The layer is saved before it is replaced; its load flags are cleared on the way in.
            savePreviousFolderLayerStates(viewModelState.value)

            val currentSortingRule = sortingRule.value

            // The state switches to the new folder before the request, so any late response for
            // the old layer fails the isInDifferentLayer check.
            viewModelState.update {
                ViewModelState.default.copy(
                    folderName = beeFile.name,
                    folderFileID = beeFile.fileID,
                    isRootLayer = false,
                    listState = LazyListState(),
                    loadState = FilesLoadState(
                        refreshKey = FilesLoadState.createRefreshKey(),
                        isLoading = true
                    ),
                    sortingRule = currentSortingRule
                )
            }

            val folderFileID = beeFile.fileID
            when (val networkResult = filesRepository.getFileList(folderFileID, LoadParam(), currentSortingRule)) {
                is NetworkResult.Failure -> {
                    // On failure the empty new layer stays on screen with the message, and the
                    // saved previous layer remains on the stack for going back.
                    viewModelState.update {
                        it.updateLoadState(isLoading = false)
                            .copy(snackbarMessage = getFailedMessage(networkResult))
                    }
                }
                is NetworkResult.Success -> {
                    val fileList = beeFileConverter.convert(networkResult.data)
                    if (isInDifferentLayer(folderFileID)) {
                        return@launchOnIO
                    } else {
                        viewModelState.update {
                            // The whole state is rebuilt rather than copied, with a new refresh
                            // key and selections of one false per loaded file.
                            ViewModelState(
                                beeFile.name,
                                folderFileID,
                                false,
                                fileList,
                                SelectionState.createDefault<BeeFile>().copy(selections = fileList.map { false }),
                                LazyListState(),
                                FilesLoadState(refreshKey = FilesLoadState.createRefreshKey()),
                                currentSortingRule,
                                "",
                                false,
                                false
                            )
                        }
                    }
                }
                else -> throw NonSuccessNetworkResultException(networkResult)
            }
        }
    }

    /**
     * Shows the middle loading indicator only for requests that take longer than 1000 ms. It runs
     * in its own coroutine, so the caller's request is not delayed.
     */
    private fun checkLoadingTimeOverOneSecond() {
        launchOnIO {
            // The folder is captured before waiting, so a load that finished, or a move to another
            // folder, during the delay does not turn the indicator on.
            val currentFolderFileID = viewModelState.value.folderFileID
            delay(1000)
            viewModelState.value.let {
                // If still loading on the same layer, show loading indicator
                if (it.loadState.isLoading && it.folderFileID == currentFolderFileID) {
                    viewModelState.update {
                        it.updateLoadState(isMiddleLoading = true)
                    }
                }
            }
        }
    }

    /**
     * Pushes onto the end of the deque, so pop returns the layers in reverse order of entry.
     */
    private fun savePreviousFolderLayerStates(viewModelState: ViewModelState) {
        // This function is called before go to new layer
        // We should reset the loading state when save it, otherwise when we pop it out
        // and set it back to viewModelState, we will loading all the time which is unexpected
        previousFolderLayerStates.push(
            viewModelState.updateLoadState(
                isRefreshing = false,
                isLoading = false,
                isMiddleLoading = false,
                isLoadingMore = false,
                isLoadMoreLocked = false
            )
        )
    }

    /**
     * Runs synchronously. Example: the user goes from root to A to B, so the stack is [root, A].
     * Going back restores A and leaves [root]; going back to root instead restores root and
     * empties the stack.
     */
    fun backToPreviousFolder(isBackToRootLayer: Boolean = false) {
        val previousState = if (isBackToRootLayer) {
            previousFolderLayerStates.getRootAndClearPreviousFolder()
        } else {
            previousFolderLayerStates.pop()
        } ?: return
        viewModelState.update { previousState }
        // If the sorting rule changes, the new list must be refreshed
        // If a folder was created or a file uploaded there, the items changed and the list must refresh
        val isSameSortingRule = previousState.sortingRule == sortingRule.value
        if (!isSameSortingRule ||
            previousState.hasNewFolderCreated ||
            previousState.hasNewFileUploaded
        ) {
            // refreshList picks root or folder reload from the restored state's isRootLayer.
            updateDueToListingCriteriaChanged()
        }
    }

    /**
     * Appends the next page to the current list. isLoadingMore stops overlapping calls, and
     * isLoadMoreLocked holds calls off for LOAD_MORE_DURATION after each page.
     */
    fun loadMore() {
        launchOnIO {
            // This snapshot is taken before isLoadingMore is set; its folder ID and refresh key
            // later decide whether the page still applies.
            val state = viewModelState.value
            if (state.loadState.isLoadingMore) {
                return@launchOnIO
            }
            if (state.loadState.isLoadMoreLocked) return@launchOnIO

            viewModelState.update {
                it.updateLoadState(isLoadingMore = true)
            }

            val folderFileID = state.folderFileID
            val refreshKey = state.loadState.refreshKey
            val loadParam = state.loadState.loadParam
            // The state's own rule is used, not the stored one, so the page follows the same order
            // as the pages already shown.
            val sortingRule = state.sortingRule
            val nextLoadParam = loadParam.nextLoadParam
            when (val networkResult = filesRepository.getFileList(folderFileID, nextLoadParam, sortingRule)) {
                is NetworkResult.Failure -> {
                    viewModelState.update {
                        it.updateLoadState(isLoadingMore = false)
                            .copy(snackbarMessage = getFailedMessage(networkResult))
                    }
                }
                is NetworkResult.Success -> {
                    val newFileList = beeFileConverter.convert(networkResult.data)
                    // The new page is added to the list and selections as they are when the
                    // response arrives. Each new file gets one false, so selections stay the same
                    // length as fileList.
                    val updatedFileList = viewModelState.value.fileList + newFileList
                    val updatedLoadParam = loadParam.getNewLoadParam(newFileList.size)
                    val updatedSelections = viewModelState.value.selectionState.selections + newFileList.map { false }
                    // A folder change or a refresh while the request ran makes this page stale;
                    // only the loading flag is cleared.
                    if (isInDifferentLayer(folderFileID) || isInDifferentList(refreshKey)) {
                        // Cancel updating list if new layer is loading now
                        // Or different list is loading
                        viewModelState.update {
                            it.updateLoadState(isLoadingMore = false)
                        }
                        return@launchOnIO
                    } else {
                        viewModelState.update {
                            it.updateLoadState(
                                isLoadingMore = false,
                                isLoadMoreLocked = true,
                                loadParam = updatedLoadParam
                            ).copy(
                                fileList = updatedFileList,
                                selectionState = it.selectionState.setNeweSelections(updatedSelections)
                            )
                        }
                        // The lock is released only if no refresh replaced the list during the
                        // wait. A refresh already unlocks and resets paging itself.
                        delay(LOAD_MORE_DURATION)
                        if (!isInDifferentList(refreshKey)) {
                            viewModelState.update {
                                it.updateLoadState(isLoadMoreLocked = false)
                            }
                        }
                    }
                }
                else -> throw NonSuccessNetworkResultException(networkResult)
            }
        }
    }

    /**
     * API errors are mapped by their error code. HTTP errors and exceptions all show the
     * network-instability message.
     */
    private fun <T> getFailedMessage(networkResult: NetworkResult.Failure<T>): String = when (networkResult) {
        is NetworkResult.Failure.ApiError -> getFailedMessage(networkResult.webApiErrorCode)
        is NetworkResult.Failure.HttpError,
        is NetworkResult.Failure.Exception -> {
            resourceRepository.getString(R.string.error_network_instability)
        }
    }

    /**
     * Codes not listed, including null, fall back to the network-instability message.
     */
    private fun getFailedMessage(errorCode: Int?): String {
        return when (errorCode) {
            1000,
            1003 -> {
                resourceRepository.getString(R.string.error_file_not_exist)
            }
            1022,
            1032 -> {
                resourceRepository.getString(R.string.error_failed_to_create_folder)
            }
            401,
            601 -> {
                resourceRepository.getString(R.string.error_pairing_failed_cannot_find_beedrive)
            }
            else -> resourceRepository.getString(R.string.error_network_instability)
        }
    }

    /**
     * Like every selection method below, this is ignored while isLoading is set, so selections are
     * not changed while fileList is being replaced.
     */
    override fun setSelectionModeEnable(isEnable: Boolean) {
        launchOnIO {
            if (viewModelState.value.loadState.isLoading) {
                // Disable selection mode when list is loading
                return@launchOnIO
            }
            viewModelState.update {
                it.copy(
                    selectionState = it.selectionState.setSelectionModeEnable(isEnable)
                )
            }
        }
    }

    override fun groupSelectItems(selectionRange: IntRange) {
    }

    override fun scrollSelectItems(selectionRange: IntRange) {
        TODO("Not yet implemented")
    }

    override fun selectOrUnselectItem(beeFile: BeeFile) {
        launchOnIO {
            if (viewModelState.value.loadState.isLoading) {
                // Disable selection when list is loading
                return@launchOnIO
            }
            viewModelState.update {
                // Items are matched by fileID, not by object equality, and the selection is capped
                // at 500 items.
                var nextSelectionState = it.selectionState.selectOrUnselectItem(
                    items = it.fileList,
                    item = beeFile,
                    maxSelectCount = 500,
                    onCompare = { original, modified ->
                        original.fileID == modified.fileID
                    }
                )
                // Compares the selected counts before and after this change, so the message shows
                // only on the step that reaches the cap.
                val showMaxSelectionsMessage = shouldShowMaxSelectionsMessage(
                    oldSelectionsSize = it.selectionState.selectedList.size,
                    newSelectionsSize = nextSelectionState.selectedList.size,
                    listSize = it.fileList.size
                )
                if (showMaxSelectionsMessage) {
                    // showSnackbar runs its own coroutine, so its state update happens apart from
                    // the update running here.
                    showMaxSelectCountSnackbar()
                }
                it.copy(selectionState = nextSelectionState)
            }
        }
    }

    override fun selectAllItems() {
        launchOnIO {
            if (viewModelState.value.loadState.isLoading) {
                // Disable selection when list is loading
                return@launchOnIO
            }
            viewModelState.update {
                // The predicate is true for folders; how it is applied is up to
                // SelectionState.selectAllItems, and the same 500 cap applies.
                var nextSelectionState = it.selectionState.selectAllItems(
                    items = it.fileList,
                    maxSelectCount = 500
                ) { beeFile ->
                    beeFile.fileType is BeeFile.FileType.Folder
                }
                val showMaxSelectionsMessage = shouldShowMaxSelectionsMessage(
                    oldSelectionsSize = it.selectionState.selectedList.size,
                    newSelectionsSize = nextSelectionState.selectedList.size,
                    listSize = it.fileList.size
                )
                if (showMaxSelectionsMessage) {
                    showMaxSelectCountSnackbar()
                }
                it.copy(selectionState = nextSelectionState)
            }
        }
    }

    override fun deselectAllItems() {
        launchOnIO {
            if (viewModelState.value.loadState.isLoading) {
                // Disable deselection when list is loading
                return@launchOnIO
            }
            viewModelState.update {
                it.copy(
                    selectionState = it.selectionState.deselectAllItems()
                )
            }
        }
    }

    /**
     * Only saves the rule. The list reloads when the saved rule comes back through
     * configRepository.sortingRule and passes distinctUntilChanged.
     */
    fun changeSortingRule(sortingRule: SortingRule) {
        launchOnIO {
            configRepository.saveSortingRule(sortingRule)
        }
    }

    private fun updateDueToListingCriteriaChanged() {
        refreshList()
    }

    /**
     * Creates a folder inside the current layer, then opens it, so the new folder becomes the
     * visible layer.
     */
    fun createFolder(newFolderName: String) {
        launchOnIO {
            if (viewModelState.value.loadState.isLoading) {
                // Disable creating new folder when current list is loading
                return@launchOnIO
            }

            viewModelState.update {
                // isMiddleLoading is cleared first, so only the timer started next can turn the
                // indicator on for this request.
                it.updateLoadState(isLoading = true, isMiddleLoading = false)
            }

            checkLoadingTimeOverOneSecond()

            val folderFileID = viewModelState.value.folderFileID
            when (val networkResult = filesRepository.createFolder(folderFileID, newFolderName)) {
                is NetworkResult.Failure -> {
                    viewModelState.update {
                        it.updateLoadState(isLoading = false, isMiddleLoading = false)
                            .copy(snackbarMessage = getFailedMessage(networkResult))
                    }
                }
                is NetworkResult.Success -> {
                    val newFolder = beeFileConverter.convert(networkResult.data)
                    // isLoading must be cleared before goToFolder, whose guard would otherwise
                    // return. hasNewFolderCreated is set first so the layer goToFolder saves
                    // carries it, and going back to it triggers a refresh.
                    viewModelState.update {
                        it.updateLoadState(isLoading = false, isMiddleLoading = false)
                            .copy(hasNewFolderCreated = true)
                    }
                    goToFolder(newFolder)
                }
                else -> throw NonSuccessNetworkResultException(networkResult)
            }
        }
    }

    /**
     * True once the visible layer is no longer the one a request was started for.
     */
    private fun isInDifferentLayer(folderFileID: String): Boolean {
        return viewModelState.value.folderFileID != folderFileID
    }

    /**
     * True once a refresh has replaced the list a load-more was started on, because each refresh
     * creates a new key.
     */
    private fun isInDifferentList(refreshKey: String): Boolean {
        return viewModelState.value.loadState.refreshKey != refreshKey
    }

    // Refreshes the current list if its folder is in the given list, and marks matching
    // previous folder layers so they are refreshed when going back to them
    fun refreshListByFolderFileID(folderIDList: List<String>) {
        launchOnIO {
            if (folderIDList.contains(viewModelState.value.folderFileID)) {
                refreshList()
            }
            // Stacked layers are replaced in place by index, so the stack keeps its order and
            // size.
            previousFolderLayerStates.forEachIndexed { index, viewModelState ->
                if (folderIDList.contains(viewModelState.folderFileID)) {
                    previousFolderLayerStates[index] = viewModelState.copy(hasNewFileUploaded = true)
                }
            }
        }
    }

    /**
     * Only items already loaded are included; pages not yet loaded by loadMore are not.
     */
    fun getLightboxFileList(): List<BeeFile> {
        return viewModelState.value.fileList.filter {
            it.openWay is BeeFile.OpenWay.Lightbox
        }
    }

    private fun showMaxSelectCountSnackbar() {
        // The cap value is passed as the format argument of the message string.
        val message = resourceRepository.getString(R.string.snackbar_max_selections, 500)
        showSnackbar(message)
    }

    fun showSnackbar(message: String) {
        launchOnIO {
            viewModelState.update {
                it.copy(snackbarMessage = message)
            }
        }
    }

    fun clearSnackbar() {
        // Runs synchronously on the caller's thread, unlike showSnackbar.
        viewModelState.update {
            it.copy(snackbarMessage = "")
        }
    }

    /**
     * Example: old 499, new 500, list 600 gives true. Old 500, new 500 gives false because nothing
     * changed. A list of 500 or fewer items never shows the message.
     */
    private fun shouldShowMaxSelectionsMessage(oldSelectionsSize: Int, newSelectionsSize: Int, listSize: Int): Boolean {
        return oldSelectionsSize != newSelectionsSize &&
            newSelectionsSize == 500 &&
            listSize > 500 // There is no message if list size is equal or smaller than max selection size
    }

    companion object {
        private const val LOAD_MORE_DURATION = 500L // Keeps load-more locked for a while after a page is loaded

        const val SNACKBAR_KEY_SIMPLE_MESSAGE = "simple_message"
    }
}

/**
 * Push and pop both work at the end of the deque, so the end is the top of the stack.
 */
private fun ArrayDeque<ViewModelState>.push(element: ViewModelState) = addLast(element)
/**
 * Returns null instead of throwing when no layer is saved, which backToPreviousFolder uses to do
 * nothing.
 */
private fun ArrayDeque<ViewModelState>.pop() = removeLastOrNull()

// Returns the first (root) state and drops every state stacked after it.
private fun ArrayDeque<ViewModelState>.getRootAndClearPreviousFolder() = removeFirstOrNull().also { clear() }
