package com.zalvono.pssd.ui.common.scrollbar.adapter

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Creates an instance of [ScrollbarAdapter] that is remembered across compositions.
 *
 * @param scrollState The state object that can be used to interact
 * with the state of the scrollable container.
 */
@Composable
fun rememberScrollbarAdapter(
    scrollState: LazyGridState
): ScrollbarAdapter = remember(scrollState) {
    // Keyed on scrollState, so a new adapter is built only for a different state object and
    // survives recomposition otherwise.
    ScrollbarAdapter(scrollState)
}

/**
 * Creates an instance of [ScrollbarAdapter].
 *
 * @param scrollState The state object that can be used to interact
 * with the state of the scrollable container.
 */
fun ScrollbarAdapter(scrollState: LazyGridState): ScrollbarAdapter {
    // Named after the interface so callers create it like a constructor call.
    return LazyGridScrollbarAdapter(scrollState)
}
