@file:JvmName("ScrollStateScrollbarAdapterKt")

package com.zalvono.pssd.ui.common.scrollbar.adapter

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Creates and remembers a [ScrollbarAdapter] for `Modifier.verticalScroll`/`horizontalScroll` (or a `ScrollableRow` or a `ScrollableColumn`
 * with the same given [ScrollState].
 */
@Composable
fun rememberScrollbarAdapter(scrollState: ScrollState): ScrollbarAdapter =
    remember(scrollState) {
        // Keyed on the state, so recomposition keeps the same adapter. Passing a different
        // ScrollState creates a fresh one bound to it.
        ScrollbarAdapter(scrollState)
    }

/**
 * Creates a [ScrollbarAdapter] for `Modifier.verticalScroll`/`horizontalScroll` (or a `ScrollableRow` or a `ScrollableColumn`
 * with the given [ScrollState].
 */
fun ScrollbarAdapter(scrollState: ScrollState): ScrollbarAdapter = ScrollableScrollbarAdapter(scrollState)
