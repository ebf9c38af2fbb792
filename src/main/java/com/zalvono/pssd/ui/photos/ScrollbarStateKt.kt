/*
 * Builds a remembered ScrollbarState from two scroll sources: a nested scroll connection that
 * records the vertical delta of each pre-scroll, and an effect that turns changes in the adapter's
 * scroll offset into a delta. A change to either delta or to the scrollbar flag rebuilds the
 * state, and the state's setter writes the flag back into this composable's own state.
 */
@file:JvmName("ScrollbarStateKt")

package com.zalvono.pssd.ui.photos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import com.zalvono.pssd.ui.common.scrollbar.adapter.ScrollbarAdapter

@Composable
fun rememberScrollbarState(scrollbarAdapter: ScrollbarAdapter): ScrollbarState {
    var scrollDelta by remember { mutableFloatStateOf(0f) }
    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                scrollDelta = available.y
                // Returning zero consumes nothing, so the list still scrolls by the full amount;
                // only the y part is recorded.
                return Offset.Zero
            }
        }
    }
    var previousScrollOffset by remember { mutableFloatStateOf(0f) }
    var scrollDeltaByScrollbar by remember { mutableFloatStateOf(0f) }
    var isScrollingByScrollbar by remember { mutableStateOf(false) }

    val state by remember(scrollDelta, scrollDeltaByScrollbar, isScrollingByScrollbar) {
        mutableStateOf(
            ScrollbarState(
                scrollDelta = scrollDelta,
                scrollDeltaByScrollbar = scrollDeltaByScrollbar,
                nestedScrollConnection = nestedScrollConnection,
                isScrollingByScrollbar = isScrollingByScrollbar,
                onSetScrollingByScrollbar = { isScrollingByScrollbar = it }
            )
        )
    }

    LaunchedEffect(scrollbarAdapter.scrollOffset) {
        // Delta is the change since the last offset seen, e.g. 120 to 150 gives 30; on the first
        // run the previous offset is 0, so the delta equals the whole offset.
        scrollDeltaByScrollbar = scrollbarAdapter.scrollOffset - previousScrollOffset
        previousScrollOffset = scrollbarAdapter.scrollOffset
    }

    return state
}
