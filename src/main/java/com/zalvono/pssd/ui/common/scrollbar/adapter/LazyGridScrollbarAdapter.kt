/*
 * Estimates a lazy grid's scroll offset by treating every item as the average height of the
 * visible items, then scrolls by pixel delta for small moves or jumps to an estimated item index
 * for large ones. The average is derived state that follows changes to the visible items.
 */
package com.zalvono.pssd.ui.common.scrollbar.adapter

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import kotlin.math.absoluteValue

/**
 * Implementation of ScrollbarAdapter for Compose foundation LazyGridState.
 */
internal class LazyGridScrollbarAdapter constructor(private val scrollState: LazyGridState) : ScrollbarAdapter {

    private val itemCount get() = scrollState.layoutInfo.totalItemsCount

    /**
     * The largest visible column index plus one, and 1 when nothing is visible.
     */
    private val columnCount
        get() = (scrollState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.column + 1 } ?: 1)
            .coerceAtLeast(1)

    private val averageItemSize by derivedStateOf {
        scrollState.layoutInfo.visibleItemsInfo
            .asSequence()
            .map { it.size.height }
            .average()
            .toFloat()
    }

    override val scrollOffset: Float
        get() = scrollState.firstVisibleItemIndex * averageItemSize +
                scrollState.firstVisibleItemScrollOffset

    override suspend fun scrollTo(containerSize: Int, scrollOffset: Float) {
        // The difference is divided by columnCount before it is compared and scrolled, e.g. 900 px
        // across 3 columns scrolls 300 px.
        val delta = (scrollOffset - this.scrollOffset) / columnCount

        if (delta.absoluteValue <= containerSize) {
            scrollState.scrollBy(delta)
            return
        }

        // Large (> containerSize) movement, snap to the item
        snapTo(containerSize, scrollOffset)
    }

    private suspend fun snapTo(containerSize: Int, scrollOffset: Float) {
        val bounded = scrollOffset.coerceIn(
            minimumValue = 0f,
            maximumValue = maxScrollOffset(containerSize),
        )

        // E.g. bounded 1050 with average 100 gives item 10 and offset 50, with the index capped at
        // the last item.
        val index = (bounded / averageItemSize)
            .toInt()
            .coerceAtLeast(0)
            .coerceAtMost(itemCount - 1)

        val offset = (bounded - index * averageItemSize)
            .toInt()
            .coerceAtLeast(0)

        scrollState.scrollToItem(index, offset)
    }

    override fun maxScrollOffset(containerSize: Int): Float {
        // Clamped at 0 so content shorter than the container has no scroll range.
        return (averageItemSize * itemCount - containerSize)
            .coerceAtLeast(0f)
    }
}
