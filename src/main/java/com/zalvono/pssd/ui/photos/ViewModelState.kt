package com.zalvono.pssd.ui.photos

import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.files.SelectionModeState

internal data class ViewModelState(
    val timeUnit: PhotosTimeUnit,
    val spanCount: SpanCount,
    val photoCount: Int,
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val scrollListRequest: ScrollListRequest?,
    val snackbarMessage: String?,
) {
    fun toUiState(
        spanCount: Int,
        items: List<PhotosUiState.Item>,
        selectionModeState: SelectionModeState<BeePhoto>,
    ): PhotosUiState {
        val isSelectionMode = selectionModeState.isEnable()
        // The top bar background may be hidden only outside selection mode.
        val canHideBackgroundColorOfTopBar = !isSelectionMode
        val snackbarState = createSnackbarState()

        // photoCount, not items, picks the variant. With zero photos, the screen shows Loading
        // while isLoading is true and NoItem otherwise. Items and scrollListRequest reach the UI
        // only in HasItems.
        return if (photoCount == 0) {
            if (isLoading) {
                // Selection is never offered before any photo exists.
                PhotosUiState.Loading(
                    canHideBackgroundColorOfTopBar = canHideBackgroundColorOfTopBar,
                    canSelect = false,
                    timeUnit = timeUnit,
                    spanCount = spanCount,
                    selectionMode = selectionModeState,
                    snackbarState = snackbarState,
                )
            } else {
                PhotosUiState.NoItem(
                    canHideBackgroundColorOfTopBar = canHideBackgroundColorOfTopBar,
                    canSelect = false,
                    isPullToRefreshEnabled = !selectionModeState.isEnable(),
                    isRefreshing = isRefreshing,
                    timeUnit = timeUnit,
                    spanCount = spanCount,
                    selectionMode = selectionModeState,
                    snackbarState = snackbarState,
                )
            }
        } else {
            // Pull-to-refresh is disabled during selection mode.
            PhotosUiState.HasItems(
                canHideBackgroundColorOfTopBar = canHideBackgroundColorOfTopBar,
                canSelect = !isSelectionMode && photoCount > 0,
                isPullToRefreshEnabled = !selectionModeState.isEnable(),
                isRefreshing = isRefreshing,
                timeUnit = timeUnit,
                spanCount = spanCount,
                selectionMode = selectionModeState,
                snackbarState = snackbarState,
                items = items,
                scrollListRequest = scrollListRequest,
            )
        }
    }

    /**
     * Returns null when there is no message. Every message shares the same key.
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
         * Starting state: Day unit, no photos, not loading. toUiState turns this into NoItem.
         */
        val default = ViewModelState(
            timeUnit = PhotosTimeUnit.Day,
            spanCount = SpanCount.default,
            photoCount = 0,
            isLoading = false,
            isRefreshing = false,
            scrollListRequest = null,
            snackbarMessage = null,
        )
    }
}
