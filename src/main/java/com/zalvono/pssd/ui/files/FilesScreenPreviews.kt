/*
 * Sample composables that each build one fixed UI state and render it, so that single visual
 * states of the files screen, its selection top bar and the notification permission dialog can be
 * shown apart from any live data. Most samples build a FilesUiState.HasFiles from the same
 * baseline values, change one or two flags, and pass it to FilesScreen with the same LightMode
 * background modifier. Items and selection states come from PreviewFakeData. No mutable state is
 * shared between the functions, and only the dialog sample holds remembered state.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zalvono.pssd.initFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.NotificationPermissionDialog

/**
 * Renders the empty-folder variant: FilesUiState.NoFile has no item list or list state, and here
 * the folder name is empty and both canCreate and isSaveAs are false.
 */
@Composable
private fun NoFilePreview() {
    // initFont receives the composition's Context and runs before FilesScreen is composed, so it
    // takes effect before any text in the screen is laid out.
    initFont(LocalContext.current)

    // The folderId is the same fixed UUID-format string in every sample here; NoFile names its
    // selection field selectionModeState, where HasFiles uses selectionMode.
    val filesUiState = FilesUiState.NoFile(
        folderName = "",
        folderId = "0d5e7aab-a480-4a26-8ce7-424587816955",
        isUserFolder = false,
        canCreate = false,
        isSaveAs = false,
        sortingVisible = true,
        isRefreshing = false,
        isBottomNavEnabled = true,
        selectionModeState = PreviewFakeData.emptySelectionModeState,
        sortRuleHeaderState = SortRuleHeaderState(),
        spaceFullMessage = null,
        canSort = true,
    )

    FilesScreen(
        modifier = Modifier.background(LightMode.C18_0d7),
        filesUiState = filesUiState,
    )
}

/**
 * Baseline populated folder: isRefreshing, isCaching, onCacheFiles and isLoadMoreFetching are all
 * false, so the HasFiles samples below can be read as this one with specific flags flipped.
 */
@Composable
private fun HasFilesPreview() {
    initFont(LocalContext.current)

    // LazyListState() is built directly rather than remembered, so each composition gets a new
    // state at index 0 with offset 0, which is scrolled to the top.
    val filesUiState = FilesUiState.HasFiles(
        folderName = "A_folder",
        folderId = "0d5e7aab-a480-4a26-8ce7-424587816955",
        isRefreshing = false,
        isCaching = false,
        onCacheFiles = false,
        sortingVisible = true,
        isUserFolder = false,
        canSort = true,
        selectionMode = PreviewFakeData.emptySelectionModeState,
        sortRuleHeaderState = SortRuleHeaderState(),
        spaceFullMessage = null,
        items = PreviewFakeData.items,
        listState = LazyListState(),
        isLoadMoreFetching = false,
        isBottomNavEnabled = true,
    )

    FilesScreen(
        modifier = Modifier.background(LightMode.C18_0d7),
        filesUiState = filesUiState,
    )
}

/**
 * Differs from the baseline only in isCaching = true and an empty folderName; unlike the NoFile,
 * baseline and selection samples, it does not call initFont.
 */
@Composable
private fun ProgressBarPreview() {
    val filesUiState = FilesUiState.HasFiles(
        folderName = "",
        folderId = "0d5e7aab-a480-4a26-8ce7-424587816955",
        isRefreshing = false,
        isCaching = true,
        onCacheFiles = false,
        sortingVisible = true,
        isUserFolder = false,
        canSort = true,
        selectionMode = PreviewFakeData.emptySelectionModeState,
        sortRuleHeaderState = SortRuleHeaderState(),
        spaceFullMessage = null,
        items = PreviewFakeData.items,
        listState = LazyListState(),
        isLoadMoreFetching = false,
        isBottomNavEnabled = true,
    )

    FilesScreen(
        modifier = Modifier.background(LightMode.C18_0d7),
        filesUiState = filesUiState,
    )
}

/**
 * Sets onCacheFiles = true together with isUserFolder = true; it is the only sample in this file
 * that marks the folder as a user folder.
 */
@Composable
private fun FolderLayerPreview() {
    val filesUiState = FilesUiState.HasFiles(
        folderName = "A_folder",
        folderId = "0d5e7aab-a480-4a26-8ce7-424587816955",
        isRefreshing = false,
        isCaching = false,
        onCacheFiles = true,
        sortingVisible = true,
        isUserFolder = true,
        canSort = true,
        selectionMode = PreviewFakeData.emptySelectionModeState,
        sortRuleHeaderState = SortRuleHeaderState(),
        spaceFullMessage = null,
        items = PreviewFakeData.items,
        listState = LazyListState(),
        isLoadMoreFetching = false,
        isBottomNavEnabled = true,
    )

    FilesScreen(
        modifier = Modifier.background(LightMode.C18_0d7),
        filesUiState = filesUiState,
    )
}

/**
 * Baseline with only isLoadMoreFetching set to true, so the existing items are still passed while
 * that flag is on.
 */
@Composable
private fun LoadingMorePreview() {
    val filesUiState = FilesUiState.HasFiles(
        folderName = "A_folder",
        folderId = "0d5e7aab-a480-4a26-8ce7-424587816955",
        isRefreshing = false,
        isCaching = false,
        onCacheFiles = false,
        sortingVisible = true,
        isUserFolder = false,
        canSort = true,
        selectionMode = PreviewFakeData.emptySelectionModeState,
        sortRuleHeaderState = SortRuleHeaderState(),
        spaceFullMessage = null,
        items = PreviewFakeData.items,
        listState = LazyListState(),
        isLoadMoreFetching = true,
        isBottomNavEnabled = true,
    )

    FilesScreen(
        modifier = Modifier.background(LightMode.C18_0d7),
        filesUiState = filesUiState,
    )
}

/**
 * Baseline with only isRefreshing set to true; the flag is paired with a non-empty item list
 * rather than with the NoFile state.
 */
@Composable
private fun RefreshingPreview() {
    val filesUiState = FilesUiState.HasFiles(
        folderName = "A_folder",
        folderId = "0d5e7aab-a480-4a26-8ce7-424587816955",
        isRefreshing = true,
        isCaching = false,
        onCacheFiles = false,
        sortingVisible = true,
        isUserFolder = false,
        canSort = true,
        selectionMode = PreviewFakeData.emptySelectionModeState,
        sortRuleHeaderState = SortRuleHeaderState(),
        spaceFullMessage = null,
        items = PreviewFakeData.items,
        listState = LazyListState(),
        isLoadMoreFetching = false,
        isBottomNavEnabled = true,
    )

    FilesScreen(
        modifier = Modifier.background(LightMode.C18_0d7),
        filesUiState = filesUiState,
    )
}

/**
 * Baseline with only onCacheFiles set to true.
 */
@Composable
private fun PreparingCachePreview() {
    val filesUiState = FilesUiState.HasFiles(
        folderName = "A_folder",
        folderId = "0d5e7aab-a480-4a26-8ce7-424587816955",
        isRefreshing = false,
        isCaching = false,
        onCacheFiles = true,
        sortingVisible = true,
        isUserFolder = false,
        canSort = true,
        selectionMode = PreviewFakeData.emptySelectionModeState,
        sortRuleHeaderState = SortRuleHeaderState(),
        spaceFullMessage = null,
        items = PreviewFakeData.items,
        listState = LazyListState(),
        isLoadMoreFetching = false,
        isBottomNavEnabled = true,
    )

    FilesScreen(
        modifier = Modifier.background(LightMode.C18_0d7),
        filesUiState = filesUiState,
    )
}

/**
 * Builds the same values as PreparingCachePreview; again only onCacheFiles differs from the
 * baseline.
 */
@Composable
private fun DownloadingCachePreview() {
    val filesUiState = FilesUiState.HasFiles(
        folderName = "A_folder",
        folderId = "0d5e7aab-a480-4a26-8ce7-424587816955",
        isRefreshing = false,
        isCaching = false,
        onCacheFiles = true,
        sortingVisible = true,
        isUserFolder = false,
        canSort = true,
        selectionMode = PreviewFakeData.emptySelectionModeState,
        sortRuleHeaderState = SortRuleHeaderState(),
        spaceFullMessage = null,
        items = PreviewFakeData.items,
        listState = LazyListState(),
        isLoadMoreFetching = false,
        isBottomNavEnabled = true,
    )

    FilesScreen(
        modifier = Modifier.background(LightMode.C18_0d7),
        filesUiState = filesUiState,
    )
}

/**
 * Selection state: selectionMode and items come from the selection-specific PreviewFakeData
 * values. sortingVisible and isBottomNavEnabled are both false, unlike every other FilesScreen
 * sample here.
 */
@Composable
private fun SelectionModePreview() {
    initFont(LocalContext.current)

    val filesUiState = FilesUiState.HasFiles(
        folderName = "A_folder",
        folderId = "0d5e7aab-a480-4a26-8ce7-424587816955",
        isRefreshing = false,
        isCaching = false,
        onCacheFiles = false,
        sortingVisible = false,
        isUserFolder = false,
        canSort = true,
        selectionMode = PreviewFakeData.selectionModeState,
        sortRuleHeaderState = SortRuleHeaderState(),
        spaceFullMessage = null,
        items = PreviewFakeData.selectionItems,
        listState = LazyListState(),
        isLoadMoreFetching = false,
        isBottomNavEnabled = false,
    )

    FilesScreen(
        modifier = Modifier.background(LightMode.C18_0d7),
        filesUiState = filesUiState,
    )
}

/**
 * Top bar alone with itemCount = 0; every callback is an empty lambda, so taps change nothing.
 */
@Composable
private fun SelectionModeTopBarEmptyPreview() {
    initFont(LocalContext.current)

    SelectionModeTopBar(
        itemCount = 0,
        onUnSelectAll = { },
        onSelectAll = { },
        onBack = { },
    )
}

/**
 * Differs from the sample above only in itemCount, which is 1, so the two together compare a zero
 * count with a count of one.
 */
@Composable
private fun SelectionModeTopBarOneOrMorePreview() {
    initFont(LocalContext.current)

    SelectionModeTopBar(
        itemCount = 1,
        onUnSelectAll = { },
        onSelectAll = { },
        onBack = { },
    )
}

@Composable
private fun NotificationPermissionDialogPreview() {
    initFont(LocalContext.current)

    // remember keeps one MutableState across recompositions, starting from
    // NotificationPermissionDialogState(true). The dialog receives the holder itself rather than
    // its value, so any write it makes lasts for the life of this sample.
    val permissionDialogState = remember { mutableStateOf(NotificationPermissionDialogState(true)) }

    // allowMultipleDownload is false and onCancel is a no-op, so cancelling runs no extra action
    // here.
    NotificationPermissionDialog(
        permissionDialogState = permissionDialogState,
        allowMultipleDownload = false,
        onCancel = { },
    )
}
