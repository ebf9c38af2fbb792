/*
 * Models what a files screen shows as one sealed interface with two cases: an empty folder and a
 * folder holding items. Both cases carry the same header, toolbar, refresh, selection, sort and
 * snackbar fields, so the screen can read these without checking which case it has. Only the list
 * case holds the items, the Compose list scroll state and a loading-more flag. A derived property
 * shows modified time in file subtitles unless the sort rule's type is size.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.lazy.LazyListState
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.SortingType
import com.zalvono.pssd.ui.base.SnackbarState

/**
 * Being sealed, a when over this type covers every case with just NoFile and HasFiles.
 */
sealed interface FilesUiState {
    val title: String
    val folderFileID: String
    val isRefreshing: Boolean
    val isProgressBarVisible: Boolean
    val isBackButtonVisible: Boolean
    val isPullRefreshEnable: Boolean
    val hasPreviousFolder: Boolean
    val isFloatingButtonEnable: Boolean
    val selectionModeState: SelectionModeState<BeeFile>
    val sortRuleHeaderState: SortRuleHeaderState
    val snackbarState: SnackbarState?

    val isFileSubtitleUsingModifiedTime: Boolean
        get() = sortRuleHeaderState.sortingRule.type !is SortingType.Size


    /**
     * Being in this case and showing the empty-status message are kept apart, so
     * isNoFileStatusVisible can be false here.
     */
    data class NoFile(
        override val title: String,
        override val folderFileID: String,
        override val isRefreshing: Boolean,
        override val isProgressBarVisible: Boolean,
        override val isBackButtonVisible: Boolean,
        override val isPullRefreshEnable: Boolean,
        override val hasPreviousFolder: Boolean,
        override val isFloatingButtonEnable: Boolean,
        override val selectionModeState: SelectionModeState<BeeFile>,
        override val sortRuleHeaderState: SortRuleHeaderState,
        override val snackbarState: SnackbarState?,
        val isNoFileStatusVisible: Boolean,
    ) : FilesUiState


    /**
     * Data class equality also compares listState, a LazyListState object held inside the state.
     */
    data class HasFiles(
        override val title: String,
        override val folderFileID: String,
        override val isRefreshing: Boolean,
        override val isProgressBarVisible: Boolean,
        override val isBackButtonVisible: Boolean,
        override val isPullRefreshEnable: Boolean,
        override val hasPreviousFolder: Boolean,
        override val isFloatingButtonEnable: Boolean,
        override val selectionModeState: SelectionModeState<BeeFile>,
        override val sortRuleHeaderState: SortRuleHeaderState,
        override val snackbarState: SnackbarState?,
        val items: List<Item>,
        val listState: LazyListState,
        val isLoadingMore: Boolean,
        val isFileMenuButtonVisible: Boolean,
    ) : FilesUiState


    /**
     * Folder and File have the same fields and differ only in type; both default isClickable to
     * true, while isEnable must always be passed.
     */
    interface Item {
        val beeFile: BeeFile
        val isClickable: Boolean
        val isEnable: Boolean

        data class Folder(
            override val beeFile: BeeFile,
            override val isClickable: Boolean = true,
            override val isEnable: Boolean,
        ) : Item

        data class File(
            override val beeFile: BeeFile,
            override val isClickable: Boolean = true,
            override val isEnable: Boolean,
        ) : Item
    }
}
