@file:JvmName("LazyListScrollbarAdapterKt")

package com.zalvono.pssd.ui.common.scrollbar.adapter

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Creates and remembers a [ScrollbarAdapter] for a `LazyColumn` with the given [LazyListState].
 */
@Composable
fun rememberScrollbarAdapter(scrollState: LazyListState): ScrollbarAdapter =
    remember(scrollState) {
        // Keyed on the state, so recomposition reuses the adapter and its cached average. A new
        // state gets a new adapter.
        ScrollbarAdapter(scrollState)
    }

/**
 * Creates a [ScrollbarAdapter] for a `LazyColumn` with the given [LazyListState].
 */
fun ScrollbarAdapter(scrollState: LazyListState): ScrollbarAdapter = LazyListScrollbarAdapter(scrollState)
