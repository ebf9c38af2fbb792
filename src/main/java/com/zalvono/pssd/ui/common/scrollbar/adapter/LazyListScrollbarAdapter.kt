/*
 * Turns a lazy list's item-based scroll position into one continuous offset by assuming every item
 * has the average size of the items now visible. The offset and the maximum offset both come from
 * that estimate. scrollTo either scrolls by the difference or, for jumps larger than the
 * container, turns the target back into an item index plus an offset inside that item.
 */
package com.zalvono.pssd.ui.common.scrollbar.adapter

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import kotlin.math.abs

/**
 * A scrollbar adapter for `LazyColumn` or `LazyRow`. It's implemented with the average item size.
 */
internal class LazyListScrollbarAdapter(
    private val scrollState: LazyListState,
) : ScrollbarAdapter {
    /**
     * Recomputed only when the visible item sizes change; with no visible items, average() of an
     * empty sequence yields NaN.
     */
    private val averageItemSize: Float by derivedStateOf {
        scrollState.layoutInfo.visibleItemsInfo
            .asSequence()
            .map { it.size }
            .average()
            .toFloat()
    }
    private val itemCount: Int
        get() = scrollState.layoutInfo.totalItemsCount

    override val scrollOffset: Float
        get() {
            // Example: first index 10, average size 50 and in-item offset 20 give 10 * 50 + 20 =
            // 520.
            return scrollState.firstVisibleItemIndex * averageItemSize + scrollState.firstVisibleItemScrollOffset
        }

    override suspend fun scrollTo(
        containerSize: Int,
        scrollOffset: Float,
    ) {
        val relativeOffset = scrollOffset - this.scrollOffset
        // Moves within one container length scroll by the difference; larger jumps go through
        // snapTo.
        if (abs(relativeOffset) <= containerSize) {
            // No need to jump. Just use scrollBy
            scrollState.scrollBy(relativeOffset)
        } else {
            snapTo(containerSize, scrollOffset)
        }
    }

    private suspend fun snapTo(
        containerSize: Int,
        scrollOffset: Float,
    ) {
        val scrollOffsetClamp = scrollOffset.toDouble().coerceIn(0.0, maxScrollOffset(containerSize).toDouble())
        val scrollingItemIndex = (scrollOffsetClamp / averageItemSize.toDouble()).toInt().coerceAtLeast(0)
        val scrollingItemIndexClamp = scrollingItemIndex.coerceAtMost(itemCount - 1)
        // Example: a clamped offset of 520 with an average of 50 gives index 10 and an in-item
        // offset of 520 - 500 = 20.
        val scrollingItemOffset = (scrollOffsetClamp - scrollingItemIndexClamp * averageItemSize.toDouble()).toInt().coerceAtLeast(0)

        return scrollState.scrollToItem(scrollingItemIndexClamp, scrollingItemOffset)
    }

    override fun maxScrollOffset(containerSize: Int): Float = (averageItemSize * itemCount - containerSize).coerceAtLeast(0f)
}
