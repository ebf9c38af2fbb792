/*
 * Maps a drag position to an auto-scroll speed band and connects long-press drag gestures to a
 * ScrollSelectAdapter. detectScrollSelect builds one adapter per call and sends start, drag, end
 * and cancel events to it. Cancel is handled the same way as end.
 */
package com.zalvono.pssd.ui.photos

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlin.ranges.IntRange

/**
 * Bands are checked from the outermost inward. More than 5% past either edge is Fast, past an edge
 * is Medium, and within 5% inside an edge is Slow. With layoutHeight 1000, y 1060 is Fast, 1020 is
 * Medium, 970 is Slow and 500 is None.
 */
internal fun Offset.getScrollSpeed(layoutHeight: Int): ScrollSpeed = when {
    y > (layoutHeight * 1.05f) || y < (layoutHeight * -.05f) -> ScrollSpeed.Fast
    y > (layoutHeight * 1.0f) || y < (layoutHeight * 0f) -> ScrollSpeed.Medium
    y > (layoutHeight * .95f) || y < (layoutHeight * 0.05f) -> ScrollSpeed.Slow
    else -> ScrollSpeed.None
}

suspend fun PointerInputScope.detectScrollSelect(
    coroutineScope: CoroutineScope,
    hapticFeedback: HapticFeedback,
    listState: LazyListState,
    photoSize: Float,
    onGetItemPhotoIndexList: (index: Int) -> List<Int>,
    onScrollSelect: (photoIndexRange: IntRange) -> Unit,
    onScrollSelectEnd: () -> Unit,
) {
    val adapter = ScrollSelectAdapter(
        coroutineScope = coroutineScope,
        hapticFeedback = hapticFeedback,
        listState = listState,
        photoSize = photoSize,
        onGetItemPhotoIndexList = onGetItemPhotoIndexList,
        onScrollSelect = onScrollSelect,
        onScrollSelectEnd = onScrollSelectEnd,
    )
    detectDragGesturesAfterLongPress(
        onDragStart = adapter::onDragStart,
        onDragEnd = adapter::onDragEnd,
        onDragCancel = adapter::onDragEnd,
        onDrag = adapter::onDrag
    )
}
