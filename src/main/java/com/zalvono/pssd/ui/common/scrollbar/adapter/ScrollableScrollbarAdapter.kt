/*
 * Passes a ScrollState's pixel offsets straight through: its value is the offset, and maxValue is
 * the limit whatever the container size. Targets are rounded to whole pixels before scrolling.
 */
package com.zalvono.pssd.ui.common.scrollbar.adapter

import androidx.compose.foundation.ScrollState
import kotlin.math.roundToInt

/**
 * An adapter for `Modifier.verticalScroll`/`horizontalScroll` (or a `ScrollableRow` or a `ScrollableColumn`).
 */
internal class ScrollableScrollbarAdapter(
    private val scrollState: ScrollState,
) : ScrollbarAdapter {
    override val scrollOffset: Float
        get() {
            return scrollState.value.toFloat()
        }

    override suspend fun scrollTo(
        containerSize: Int,
        scrollOffset: Float,
    ) {
        scrollState.scrollTo(scrollOffset.roundToInt())
    }

    override fun maxScrollOffset(containerSize: Int): Float = scrollState.maxValue.toFloat()
}
