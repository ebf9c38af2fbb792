/*
 * Each speed is a fixed scroll step in pixels per loop step, and its sign comes from which half of
 * the viewport the pointer is in.
 */
package com.zalvono.pssd.ui.photos

import androidx.compose.ui.geometry.Offset

internal sealed class ScrollSpeed(
    private val scrollOffset: Float
) {
    object None : ScrollSpeed(0f)

    object Slow : ScrollSpeed(20f)

    object Medium : ScrollSpeed(40f)

    object Fast : ScrollSpeed(80f)

    /**
     * Example: Medium at y 700 in a viewport 1000 high gives 40, and at y 300 it gives -40.
     */
    fun getScrollOffset(position: Offset, layoutHeight: Int): Float {
        val scrollOffset = if (position.y > layoutHeight / 2) {
            scrollOffset
        } else {
            -scrollOffset
        }
        return scrollOffset
    }
}
