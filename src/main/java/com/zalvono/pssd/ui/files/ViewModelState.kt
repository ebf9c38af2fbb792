/*
 * Holds the state behind a folder's file list and turns it into the UI state the screen shows.
 * toUiState chooses an empty-folder state or a files state from fileList, and derives its flags
 * from loadState, selectionState and isRootLayer. The selection-mode and snackbar parts are built
 * once and shared by both branches. updateLoadState returns a copy with a new FilesLoadState, and
 * default is the starting value.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.lazy.LazyListState
import com.zalvono.pssd.extension.toFilesUiStateItem
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.LoadParam
import com.zalvono.pssd.model.SortingRule
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.selection.SelectionState

internal data class ViewModelState(
    val folderName: String,
    val folderFileID: String,
    val isRootLayer: Boolean,
    val fileList: List<BeeFile>,
    val selectionState: SelectionState<BeeFile>,
    val listState: LazyListState,
    val loadState: FilesLoadState,
    val sortingRule: SortingRule,
    val snackbarMessage: String,
    val hasNewFolderCreated: Boolean,
    val hasNewFileUploaded: Boolean,
) {
    /**
     * The sortingRule argument, not the stored field, feeds the sort header in both branches.
     * Refresh is shown differently in each branch: the empty state shows it while loading or
     * refreshing, the files state only while refreshing. The progress bar needs both the loading
     * flag and the one-second flag.
     */
    fun toUiState(sortingRule: SortingRule): FilesUiState {
        val selectionModeState = createSelectionModeState()
        val snackbarState = createSnackbarState()

        return if (fileList.isEmpty()) {
            FilesUiState.NoFile(
                title = folderName,
                folderFileID = folderFileID,
                isRefreshing = loadState.isLoading || loadState.isRefreshing,
                isProgressBarVisible = if (loadState.isLoading && loadState.isLoadingTimeOverOneSecond) {
                    true
                } else {
                    false
                },
                isBackButtonVisible = !isRootLayer,
                isPullRefreshEnable = !selectionState.isSelectionMode,
                hasPreviousFolder = !isRootLayer,
                isFloatingButtonEnable = !loadState.isLoading,
                selectionModeState = selectionModeState,
                sortRuleHeaderState = SortRuleHeaderState(sortingRule = sortingRule),
                snackbarState = snackbarState,
                isNoFileStatusVisible = !loadState.isLoading,
            )
        } else {
            // Unlike the empty state, the floating button here stays enabled even while a load
            // runs.
            FilesUiState.HasFiles(
                title = folderName,
                folderFileID = folderFileID,
                isRefreshing = loadState.isRefreshing,
                isProgressBarVisible = loadState.isLoading && loadState.isLoadingTimeOverOneSecond,
                isBackButtonVisible = !isRootLayer,
                isPullRefreshEnable = !selectionState.isSelectionMode,
                hasPreviousFolder = !isRootLayer,
                isFloatingButtonEnable = true,
                selectionModeState = selectionModeState,
                sortRuleHeaderState = SortRuleHeaderState(sortingRule = sortingRule),
                snackbarState = snackbarState,
                items = fileList.mapIndexed { index, beeFile ->
                    val isItemEnable = isItemEnable(selectionModeState, index, beeFile)
                    // Folders stop being clickable while a load runs. The index passed to
                    // isItemEnable is the position in fileList, which isSelected uses to look up
                    // the selection.
                    beeFile.toFilesUiStateItem(isFolderClickable = loadState.isLoading.not(), isEnable = isItemEnable)
                },
                listState = listState,
                isLoadingMore = loadState.isLoadingMore,
                isFileMenuButtonVisible = !selectionState.isSelectionMode,
            )
        }
    }

    /**
     * The folder case is tested first, so the 500 cap never enables a folder in selection mode.
     * For example, with 500 files selected, a selected file at index 3 stays enabled and an
     * unselected one is disabled. With 499 selected, every file is enabled.
     */
    private fun isItemEnable(selectionModeState: SelectionModeState<BeeFile>, index: Int, beeFile: BeeFile): Boolean {
        return when {
            beeFile.fileType == BeeFile.FileType.Folder -> {
                selectionState.isSelectionMode.not()
            }
            // Once 500 items are selected, only the already selected ones stay enabled
            selectionModeState.selectedItemCount >= 500 -> {
                selectionState.isSelected(index)
            }
            else -> true
        }
    }

    /**
     * For example, two selected items enable share and download but not info, and zero selected
     * items disable all three.
     */
    private fun createSelectionModeState(): SelectionModeState<BeeFile> {
        val selectedItemCount = selectionState.selectedList.size
        // Info needs exactly one selected item. Share and download need at least one.
        return SelectionModeState<BeeFile>(
            isEnable = selectionState.isSelectionMode,
            isShareButtonEnable = selectedItemCount != 0,
            isInfoButtonEnable = selectedItemCount == 1,
            isDownloadButtonEnable = selectedItemCount != 0,
            selectedList = selectionState.selectedList,
            isSelectedList = selectionState.selections,
        )
    }

    /**
     * An empty message gives no snackbar. Any other message is wrapped under the fixed key
     * "simple_message".
     */
    private fun createSnackbarState(): SnackbarState? {
        return if (snackbarMessage.isNotEmpty()) {
            SnackbarState.SimpleMessage(key = "simple_message", message = snackbarMessage)
        } else {
            null
        }
    }

    /**
     * Each parameter defaults to the current loadState value, so callers pass only what changes.
     * For example, updateLoadState(isLoading = false) keeps refreshKey and loadParam. The
     * isMiddleLoading argument is stored as isLoadingTimeOverOneSecond.
     */
    fun updateLoadState(
        isRefreshing: Boolean = loadState.isRefreshing,
        refreshKey: String = loadState.refreshKey,
        isLoading: Boolean = loadState.isLoading,
        isMiddleLoading: Boolean = loadState.isLoadingTimeOverOneSecond,
        isLoadingMore: Boolean = loadState.isLoadingMore,
        isLoadMoreLocked: Boolean = loadState.isLoadMoreLocked,
        loadParam: LoadParam = loadState.loadParam,
    ): ViewModelState {
        return copy(
            loadState = FilesLoadState(
                isRefreshing = isRefreshing,
                refreshKey = refreshKey,
                isLoading = isLoading,
                isLoadingTimeOverOneSecond = isMiddleLoading,
                isLoadingMore = isLoadingMore,
                isLoadMoreLocked = isLoadMoreLocked,
                loadParam = loadParam,
            )
        )
    }

    companion object {
        /**
         * Starts at the root layer with an empty list, so toUiState on it gives the empty-folder
         * state. copy passes the same LazyListState object to every state derived from this value.
         */
        val default: ViewModelState = ViewModelState(
            folderName = "",
            folderFileID = "",
            isRootLayer = true,
            fileList = emptyList(),
            selectionState = SelectionState.createDefault(),
            listState = LazyListState(),
            loadState = FilesLoadState(),
            sortingRule = SortingRule.default,
            snackbarMessage = "",
            hasNewFolderCreated = false,
            hasNewFileUploaded = false,
        )
    }
}
