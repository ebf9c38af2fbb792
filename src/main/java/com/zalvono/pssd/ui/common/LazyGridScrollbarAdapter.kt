/*
 * Connects BaseScrollbarAdapter to a LazyGridState. The item count, the first visible index and
 * that item's pixel offset are read from the grid state on every access, so they are never stale,
 * and scroll requests go straight to the grid.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.geometry.Offset
import com.zalvono.pssd.ui.common.scrollbar.adapter.BaseScrollbarAdapter

internal class LazyGridScrollbarAdapter(
    private val scrollState: LazyGridState,
    contentSize: Float,
    itemOffsets: List<Offset>
) : BaseScrollbarAdapter(scrollState, contentSize, itemOffsets) {

    override val itemCount: Int
        get() = scrollState.layoutInfo.totalItemsCount

    override val firstVisibleItemIndex: Int
        get() = scrollState.firstVisibleItemIndex

    override val firstVisibleItemScrollOffset: Int
        get() = scrollState.firstVisibleItemScrollOffset

    /**
     * Suspending, so callers must run it inside a coroutine.
     */
    override suspend fun scrollToItem(index: Int, scrollOffset: Int) {
        scrollState.scrollToItem(index, scrollOffset)
    }
}
