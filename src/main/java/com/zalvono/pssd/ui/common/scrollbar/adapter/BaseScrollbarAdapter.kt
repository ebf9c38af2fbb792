/*
 * Maps a scrollable container onto one vertical pixel offset, built from a list of item start
 * offsets plus the subclass-supplied first visible item and its scroll offset. scrollTo scrolls by
 * pixel delta for moves within one container size and otherwise snaps to the nearest item through
 * the subclass's scrollToItem.
 */
package com.zalvono.pssd.ui.common.scrollbar.adapter

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.geometry.Offset
import kotlin.math.absoluteValue

internal abstract class BaseScrollbarAdapter(
    private val scrollState: ScrollableState,
    private val contentSize: Float,
    private val itemOffsets: List<Offset>,
) : ScrollbarAdapter {

    protected abstract val firstVisibleItemIndex: Int

    protected abstract val firstVisibleItemScrollOffset: Int

    protected abstract val itemCount: Int

    override val scrollOffset: Float
        get() {
            return if (itemOffsets.isEmpty()) {
                0f
            } else {
                // The index is capped to the last known offset, so index 12 with 10 offsets reads
                // offsets[9].
                val firstVisibleItemIndexBounded = firstVisibleItemIndex.coerceAtMost(itemOffsets.size - 1)
                val firstVisibleItemOffset = itemOffsets[firstVisibleItemIndexBounded]
                firstVisibleItemOffset.y + firstVisibleItemScrollOffset
            }
        }

    override suspend fun scrollTo(containerSize: Int, scrollOffset: Float) {
        val delta = scrollOffset - this.scrollOffset

        // Moves no larger than the container scroll smoothly by pixels, while larger jumps switch
        // to item snapping.
        if (delta.absoluteValue <= containerSize) {
            scrollState.scrollBy(delta)
            return
        }

        // Large (> containerSize) movement: find the item we want to scroll to
        // using `itemOffsets` and then translate the difference between
        // `scrollOffset` and the item's offset into a scrollToItem() call
        // with pixel offset.

        snapTo(containerSize, scrollOffset)
    }

    protected abstract suspend fun scrollToItem(index: Int, scrollOffset: Int = 0)

    private suspend fun snapTo(containerSize: Int, scrollOffset: Float) {
        val boundedScrollOffset = scrollOffset.coerceIn(
            minimumValue = 0f,
            maximumValue = maxScrollOffset(containerSize),
        )
        val indexInItemOffsets = findNearestItemIndex(itemOffsets, boundedScrollOffset)
        // Capping by itemCount keeps the request within the live items, and -1 from an empty
        // offset list reaches the early return.
        val index = indexInItemOffsets.coerceAtMost(itemCount - 1)

        if (index < 0) {
            // Do nothing if there is no item to scroll to.
            return
        }

        // Pixel offset inside the target item, e.g. bounded 250 and item y 200 gives 50, clamped
        // at 0.
        val offset = (boundedScrollOffset - itemOffsets[index].y.toInt())
            .toInt()
            .coerceAtLeast(0)
        scrollToItem(index, offset)
    }

    override fun maxScrollOffset(containerSize: Int): Float {
        return contentSize - containerSize
    }

    /**
     * Binary search on y, which assumes ascending offsets; it returns an exact match or the last
     * item starting before offsetY, e.g. y [0,100,200] with 150 ends with high 1, and 0 when
     * offsetY precedes all items.
     */
    private fun findNearestItemIndex(itemOffsetMap: List<Offset>, offsetY: Float): Int {
        if (itemOffsetMap.isEmpty()) {
            // Prevent underflow later on.
            return -1
        }

        var low = 0
        var high = itemOffsetMap.size - 1
        while (low <= high) {
            val mid = (low + high) / 2
            val midVal = itemOffsetMap.getOrNull(mid)?.y ?: Float.MAX_VALUE

            if (midVal == offsetY) {
                return mid
            } else if (midVal < offsetY) {
                low = mid + 1
            } else {
                high = mid - 1
            }
        }

        return high.coerceAtLeast(0)
    }
}
