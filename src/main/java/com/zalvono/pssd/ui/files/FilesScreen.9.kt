package com.zalvono.pssd.ui.files

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import com.zalvono.pssd.extension.isScrolling
import com.zalvono.pssd.ui.photos.ScrollbarState
import kotlinx.coroutines.flow.distinctUntilChanged

// Scrolls the list to its end once the loading-more item appears.
@Composable
fun scrolledToBottomWhenLoadingMoreItemShown(uiState: FilesUiState.HasFiles, listState: LazyListState) {
    // Keyed on uiState, so a new state restarts the collection.
    LaunchedEffect(uiState) {
        snapshotFlow { uiState.isLoadingMore }
            .distinctUntilChanged()
            .collect { isLoadingMore ->
                if (isLoadingMore) {
                    // On an empty list, totalItemsCount - 1 is -1, so the index is raised to 0.
                    listState.animateScrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                }
            }
    }
}

@Composable
private fun detectDownloadCacheDialogDismissingEnd(
    animatedProgress: Float,
    state: DownloadCacheDialogState,
    onDismissingEnd: () -> Unit
) {
    LaunchedEffect(animatedProgress, state) {
        // Fires only once the animation has reached full progress while the dialog is dismissing.
        val isDismissingEnd = animatedProgress == 1f && state is DownloadCacheDialogState.Shown.Dismissing
        if (isDismissingEnd) {
            onDismissingEnd()
        }
    }
}

@Composable
fun detectListScrolling(
    listState: LazyListState,
    scrollbarState: ScrollbarState,
    onScrolling: (Boolean) -> Unit
) {
    val isListScrolling = listState.isScrolling()
    val isScrollbarScrolling = scrollbarState.isScrollingByScrollbar
    // Re-runs only when one flag changes. It reports scrolling while either the list or the
    // scrollbar is scrolling.
    LaunchedEffect(isListScrolling, isScrollbarScrolling) {
        onScrolling(isListScrolling || isScrollbarScrolling)
    }
}
