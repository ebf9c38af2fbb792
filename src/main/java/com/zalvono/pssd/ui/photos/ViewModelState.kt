/*
 * Holds the photo screen's view-model inputs and converts them, with the grid items and selection
 * state the caller supplies, into a PhotosUiState. The variant is chosen by photo count first and
 * loading flag second. Selection mode hides navigation in every variant. The snackbar message is
 * rewrapped on each call.
 */
package com.zalvono.pssd.ui.photos

import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.files.SelectionModeState

/**
 * Only toUiState reads these fields, so copies of this class drive each new screen state.
 */
internal data class ViewModelState(
    val timeUnit: PhotosTimeUnit,
    val spanCount: SpanCount,
    val photoCount: Int,
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val scrollListRequest: ScrollListRequest?,
    val snackbarMessage: String?,
) {
    /**
     * The Int spanCount parameter shadows the SpanCount property, so each variant receives the
     * value passed in. The items are used only when HasItems is built.
     */
    fun toUiState(
        spanCount: Int,
        items: List<PhotosUiState.Item>,
        selectionModeState: SelectionModeState<BeePhoto>,
    ): PhotosUiState {
        val isSelectionMode = selectionModeState.isEnable
        // The navigation shows only outside selection mode.
        val isNavigationVisible = !isSelectionMode
        val snackbarState = createSnackbarState()

        // With zero photos and isLoading true, the result is Loading; with zero photos and
        // isLoading false, it is NoItem; any other count gives HasItems.
        return if (photoCount == 0) {
            if (isLoading) {
                // The navigation never scrolls away before any photo exists.
                PhotosUiState.Loading(
                    isNavigationVisible = isNavigationVisible,
                    isNavigationScrollable = false,
                    timeUnit = timeUnit,
                    spanCount = spanCount,
                    selectionModeState = selectionModeState,
                    snackbarState = snackbarState,
                )
            } else {
                // Pull-to-refresh is offered only when selection mode is off, and the same rule
                // applies in HasItems.
                PhotosUiState.NoItem(
                    isNavigationVisible = isNavigationVisible,
                    isNavigationScrollable = false,
                    isPullRefreshEnable = !selectionModeState.isEnable,
                    isRefreshing = isRefreshing,
                    timeUnit = timeUnit,
                    spanCount = spanCount,
                    selectionModeState = selectionModeState,
                    snackbarState = snackbarState,
                )
            }
        } else {
            // Navigation scrolls only outside selection mode and when the count is positive.
            PhotosUiState.HasItems(
                isNavigationVisible = isNavigationVisible,
                isNavigationScrollable = !isSelectionMode && photoCount > 0,
                isPullRefreshEnable = !selectionModeState.isEnable,
                isRefreshing = isRefreshing,
                timeUnit = timeUnit,
                spanCount = spanCount,
                selectionModeState = selectionModeState,
                snackbarState = snackbarState,
                items = items,
                scrollListRequest = scrollListRequest,
            )
        }
    }

    /**
     * A null message yields no snackbar. Every message shares the fixed key.
     */
    private fun createSnackbarState(): SnackbarState? {
        return snackbarMessage?.let {
            SnackbarState.SimpleMessage(
                key = "simple_message",
                message = it,
            )
        }
    }

    companion object {
        /**
         * Zero photos and isLoading false mean this state renders as NoItem.
         */
        val default = ViewModelState(
            timeUnit = PhotosTimeUnit.Day,
            spanCount = SpanCount.Default,
            photoCount = 0,
            isLoading = false,
            isRefreshing = false,
            scrollListRequest = null,
            snackbarMessage = null,
        )
    }
}
