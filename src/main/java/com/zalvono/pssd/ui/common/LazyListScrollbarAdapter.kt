/*
 * Connects BaseScrollbarAdapter to a LazyListState. The item count, the first visible index and
 * that item's pixel offset are read from the list state on every access, so they are never stale,
 * and scroll requests go straight to the list.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset
import com.zalvono.pssd.ui.common.scrollbar.adapter.BaseScrollbarAdapter

internal class LazyListScrollbarAdapter(
    private val scrollState: LazyListState,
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
