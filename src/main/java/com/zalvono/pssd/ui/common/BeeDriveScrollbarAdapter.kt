/*
 * Builds scrollbar adapters for lazy lists and lazy grids from an ItemOffsetCalculator's content
 * size and item offsets, remembering each adapter across recompositions.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zalvono.pssd.ui.common.scrollbar.adapter.ScrollbarAdapter

@Composable
fun rememberScrollbarAdapter(
    scrollState: LazyListState,
    itemOffsetCalculator: ItemOffsetCalculator
): ScrollbarAdapter {
    // Keyed on the state and both calculator values, so a changed content size or offsets value
    // creates a new adapter instead of keeping stale measurements.
    return remember(scrollState, itemOffsetCalculator.contentSize, itemOffsetCalculator.itemOffsets) {
        LazyListScrollbarAdapter(scrollState, itemOffsetCalculator.contentSize, itemOffsetCalculator.itemOffsets)
    }
}

@Composable
fun rememberScrollbarAdapter(
    scrollState: LazyGridState,
    itemOffsetCalculator: ItemOffsetCalculator
): ScrollbarAdapter {
    return remember(scrollState, itemOffsetCalculator.contentSize, itemOffsetCalculator.itemOffsets) {
        LazyGridScrollbarAdapter(scrollState, itemOffsetCalculator.contentSize, itemOffsetCalculator.itemOffsets)
    }
}
