/*
 * Turns a long-press drag over the photo list into a contiguous selection of photo indices, and
 * scrolls the list while the pointer is in a scroll zone. onDragStart takes the photo under the
 * pointer as the anchor and selects only it. Each onDrag stores the pointer, updates which side of
 * the anchor it is on, reports the range from anchor to pointer, and starts or stops auto-scroll.
 * Auto-scroll is a single loop guarded by isScrolling that rereads position and scrollSpeed on
 * every step, so later drag events steer it until onDragEnd stops it.
 */
package com.zalvono.pssd.ui.photos

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ScrollSelectAdapter(
    private val coroutineScope: CoroutineScope,
    private val hapticFeedback: HapticFeedback,
    internal val listState: LazyListState,
    private val photoSize: Float,
    private val onGetItemPhotoIndexList: (Int) -> List<Int>,
    private val onScrollSelect: (IntRange) -> Unit,
    private val onScrollSelectEnd: () -> Unit,
) : DragGestures {
    companion object {
        private const val SCROLL_DURATION = 16L

        private const val UNKNOWN_INDEX = -1
    }

    private var isScrolling = false

    /**
     * This is the anchor photo index for the drag. It is -1 when the drag began off any photo, and
     * then onDrag skips selection and scrolling.
     */
    private var startPhotoIndex = -1

    private var position: Offset = Offset.Zero

    private var scrollSelectionState = ScrollSelectionState.OnFirstItem

    private var scrollSpeed: ScrollSpeed = ScrollSpeed.None

    override fun onDragStart(position: Offset) {
        scrollSelectionState = ScrollSelectionState.OnFirstItem
        startPhotoIndex = findPhotoIndex(position)
        if (startPhotoIndex == UNKNOWN_INDEX) {
            return
        }
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        onScrollSelect.invoke(startPhotoIndex..startPhotoIndex)
    }

    override fun onDrag(change: PointerInputChange, offset: Offset) {
        position = change.position
        // The state is computed before the anchor check, using the previous state. As a result,
        // findPhotoIndex runs twice per event, and the second run uses the updated state.
        scrollSelectionState = getSelectionState()
        if (startPhotoIndex == UNKNOWN_INDEX) {
            return
        }
        findEndPhotoIndexToScrollSelect()
        checkToScrollList()
    }

    override fun onDragEnd() {
        isScrolling = false
        onScrollSelectEnd.invoke()
    }

    /**
     * Finds the visible item whose vertical span contains y, and x then picks a column of width
     * photoSize. With photoSize 100, an x of 250 gives the item's photo at position 2. If x lies
     * past the item's photos, a forward drag snaps to the item's last photo. A backward drag moves
     * the probe one photo height down and to the left edge, so a later visible item supplies its
     * first photo.
     */
    private fun findPhotoIndex(position: Offset): Int {
        var reviseOffset = position
        listState.layoutInfo.visibleItemsInfo.forEach { item ->
            val rangeY = item.offset.toFloat()..(item.offset.toFloat() + item.size)
            if (reviseOffset.y !in rangeY) {
                return@forEach
            }
            val itemPhotoIndexList = onGetItemPhotoIndexList(item.index)
            itemPhotoIndexList.forEachIndexed { idx, index ->
                val rangeX = (idx * photoSize)..(idx + 1) * photoSize
                if (reviseOffset.x in rangeX) {
                    return index
                }
            }
            if (scrollSelectionState == ScrollSelectionState.AfterFirstItem && itemPhotoIndexList.isNotEmpty()) {
                return itemPhotoIndexList.last()
            }
            if (scrollSelectionState == ScrollSelectionState.BeforeFirstItem) {
                // Look one photo row further down for the following visible items
                reviseOffset = Offset(0f, reviseOffset.y + photoSize)
            }
        }
        return UNKNOWN_INDEX
    }

    private fun getSelectionState(): ScrollSelectionState {
        val endPhotoIndex = findPhotoIndex(position)
        if (endPhotoIndex == UNKNOWN_INDEX) {
            return scrollSelectionState
        }
        return when {
            endPhotoIndex < startPhotoIndex -> ScrollSelectionState.BeforeFirstItem
            endPhotoIndex > startPhotoIndex -> ScrollSelectionState.AfterFirstItem
            else -> ScrollSelectionState.OnFirstItem
        }
    }

    private fun findEndPhotoIndexToScrollSelect() {
        val endPhotoIndex = findPhotoIndex(position)
        if (startPhotoIndex == UNKNOWN_INDEX || endPhotoIndex == UNKNOWN_INDEX) {
            return
        }
        val selectedRange = if (startPhotoIndex < endPhotoIndex) {
            startPhotoIndex..endPhotoIndex
        } else {
            endPhotoIndex..startPhotoIndex
        }
        onScrollSelect.invoke(selectedRange)
    }

    private fun checkToScrollList() {
        val height = listState.layoutInfo.viewportSize.height
        scrollSpeed = position.getScrollSpeed(height)
        if (scrollSpeed == ScrollSpeed.None) {
            isScrolling = false
        } else if (isScrolling.not()) {
            isScrolling = true
            scrollList()
        }
    }

    private fun scrollList() {
        val height = listState.layoutInfo.viewportSize.height
        coroutineScope.launch(Dispatchers.IO) {
            while (isScrolling) {
                val scrollAmount = scrollSpeed.getScrollOffset(position, height)
                // Scrolling and reselection run on the main thread and are joined, so steps never
                // overlap. Reselection is needed because the content moves under a pointer that
                // stays still.
                launch(Dispatchers.Main) {
                    listState.scrollBy(scrollAmount)
                    findEndPhotoIndexToScrollSelect()
                }.join()
                delay(SCROLL_DURATION)
            }
        }
    }
}
