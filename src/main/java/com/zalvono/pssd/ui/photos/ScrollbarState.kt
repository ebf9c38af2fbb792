package com.zalvono.pssd.ui.photos

import androidx.compose.ui.input.nestedscroll.NestedScrollConnection

// Keeps the scroll delta reported by the nested scroll connection and the one caused by the scrollbar apart, so
// neither overwrites the other; scrollDeltaByIsScrollingByScrollbar picks the one in effect.
data class ScrollbarState(
    val scrollDelta: Float = 0f,
    val scrollDeltaByScrollbar: Float = 0f,
    val nestedScrollConnection: NestedScrollConnection,
    val isScrollingByScrollbar: Boolean,
    private val onSetScrollingByScrollbar: (Boolean) -> Unit
) {
    val scrollDeltaByIsScrollingByScrollbar: Float
        get() = if (isScrollingByScrollbar) {
            scrollDeltaByScrollbar
        } else {
            scrollDelta
        }

    /**
     * Calling this leaves this instance unchanged; the callback updates the holder's flag, and the
     * next recomposition hands out a new ScrollbarState carrying it.
     */
    fun setScrollingByScrollbar(value: Boolean) {
        onSetScrollingByScrollbar(value)
    }
}
