/*
 * Models the photos screen in three shapes: loading, empty and populated. The abstract properties
 * shared by all three let the UI read navigation, refresh, time unit, span count, selection and
 * snackbar values without checking which shape it has. Only the populated shape carries the list
 * of items and an optional scroll request.
 */
package com.zalvono.pssd.ui.photos

import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.files.SelectionModeState
import kotlin.ranges.IntRange

sealed class PhotosUiState {

    abstract val isNavigationVisible: Boolean
    abstract val isNavigationScrollable: Boolean
    abstract val isPullRefreshEnable: Boolean
    abstract val isRefreshing: Boolean

    abstract val timeUnit: PhotosTimeUnit
    abstract val spanCount: Int
    abstract val selectionModeState: SelectionModeState<BeePhoto>
    abstract val snackbarState: SnackbarState?

    data class Loading(
        override val isNavigationVisible: Boolean,
        override val isNavigationScrollable: Boolean,
        override val timeUnit: PhotosTimeUnit,
        override val spanCount: Int,
        override val selectionModeState: SelectionModeState<BeePhoto>,
        override val snackbarState: SnackbarState?
    ) : PhotosUiState() {
        // Loading always reports both refresh flags as false, whatever the caller passes for the
        // other fields.
        override val isPullRefreshEnable: Boolean
            get() = false
        override val isRefreshing: Boolean
            get() = false
    }

    /**
     * Unlike Loading, the empty state takes both refresh flags as arguments, so pull-to-refresh
     * can stay enabled when there are no items.
     */
    data class NoItem(
        override val isNavigationVisible: Boolean,
        override val isNavigationScrollable: Boolean,
        override val isPullRefreshEnable: Boolean,
        override val isRefreshing: Boolean,
        override val timeUnit: PhotosTimeUnit,
        override val spanCount: Int,
        override val selectionModeState: SelectionModeState<BeePhoto>,
        override val snackbarState: SnackbarState?
    ) : PhotosUiState()

    /**
     * The items and the scroll request exist only on this case, so callers must match on HasItems
     * to reach them.
     */
    data class HasItems(
        override val isNavigationVisible: Boolean,
        override val isNavigationScrollable: Boolean,
        override val isPullRefreshEnable: Boolean,
        override val isRefreshing: Boolean,
        override val timeUnit: PhotosTimeUnit,
        override val spanCount: Int,
        override val selectionModeState: SelectionModeState<BeePhoto>,
        override val snackbarState: SnackbarState?,
        val items: List<Item>,
        val scrollListRequest: ScrollListRequest?,
    ) : PhotosUiState()

    /**
     * Every item passes its scrollbarLabel up to this base, and each subclass overrides it with
     * the same value.
     */
    sealed class Item(
        open val scrollbarLabel: String
    ) {
        data class Group(
            override val scrollbarLabel: String,
            val title: String,
            val selectionRange: IntRange,
            val listIndex: Int
        ) : Item(scrollbarLabel)

        data class Photo(
            override val scrollbarLabel: String,
            val photo: BeePhoto,
            val photoIndex: Int,
            val listIndex: Int
        ) : Item(scrollbarLabel)

        /**
         * Photos groups several Photo entries into one item, and each entry keeps its own
         * photoIndex and listIndex.
         */
        data class Photos(
            override val scrollbarLabel: String,
            val items: List<Photo>
        ) : Item(scrollbarLabel)

        data class Footer(
            override val scrollbarLabel: String
        ) : Item(scrollbarLabel)
    }
}
