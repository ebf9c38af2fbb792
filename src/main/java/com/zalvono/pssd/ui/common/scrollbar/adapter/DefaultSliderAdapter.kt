package com.zalvono.pssd.ui.common.scrollbar.adapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * @param adapter The adapter describing how the associated scrollable container can be scrolled.
 * @param containerSize The size of the main axis on the scrollbar container, in pixels.
 * @param minHeight The minimum height of the slider in pixels.
 * @param reverseLayout Reverse the slider layout.
 */
internal class DefaultSliderAdapter(
    private val adapter: ScrollbarAdapter,
    private val containerSize: Int,
    private val minHeight: Float,
    private val reverseLayout: Boolean
) : SliderAdapter {

    /**
     * Total content length, e.g. max offset 9000 plus container 1000 gives 10000, so the slider is
     * 100 before minHeight applies.
     */
    private val contentSize
        get() = adapter.maxScrollOffset(containerSize) + containerSize

    /**
     * The fraction of the visible content over the total content.
     */
    private val visiblePart
        get() = containerSize / contentSize

    /**
     * Returns the size of the slider in pixels.
     */
    override val size
        get() = (containerSize * visiblePart)
            .coerceAtLeast(minHeight)
            .coerceAtMost(containerSize.toFloat())

    /**
     * Uses the track left after the slider, so a minHeight-enlarged slider still ends exactly at
     * the track end, e.g. slider 150 gives 850 / 9000.
     */
    private val scrollScale
        get() = run {
            val freeSpace = containerSize - size
            val scrollableRange = contentSize - containerSize
            // With nothing to scroll, 1 avoids dividing by zero here and in the setter.
            if (scrollableRange == 0f) {
                1f
            } else {
                freeSpace / scrollableRange
            }
        }

    private var scrollPosition: Float
        get() = adapter.scrollOffset * scrollScale
        set(value) {
            // Launched asynchronously; position reflects the new value only once the adapter has
            // scrolled.
            coroutineScope.launch { adapter.scrollTo(containerSize, value / scrollScale) }
        }

    override val position: Float
        get() = if (reverseLayout) containerSize - size - scrollPosition else scrollPosition

    override val bounds
        get() = position..(position + size)

    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    override var rawPosition: Float = position

    override fun setRawPosition(value: Float, shouldScroll: Boolean) {
        rawPosition = value
        if (shouldScroll) setPosition(rawPosition)
    }

    // Sets the position of the rect in pixels (depends on UI scroll direction, not same as adapter's scrollOffset)
    private fun setPosition(uiPosition: Float) {
        // Maps the on-screen position back to forward scroll direction.
        val newScrollPosition =
            if (reverseLayout) containerSize.toFloat() - size - uiPosition else uiPosition
        scrollPosition = newScrollPosition
    }
}
