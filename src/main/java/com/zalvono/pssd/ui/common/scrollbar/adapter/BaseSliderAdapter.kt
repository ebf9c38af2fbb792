/*
 * Converts between the scrollbar adapter's content offset and a slider position in a fixed-size
 * container, scaling by free track space over the scrollable range and mirroring for reverse
 * layouts. setRawPosition with shouldScroll launches scrollTo on the main dispatcher.
 */
package com.zalvono.pssd.ui.common.scrollbar.adapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue

internal class BaseSliderAdapter(
    private val adapter: ScrollbarAdapter,
    private val containerSize: Float,
    private val sliderSize: Float,
    private val reverseLayout: Boolean = false,
) : SliderAdapter {

    override val size
        get() = sliderSize

    private val scrollScale
        get() = run {
            val maxScrollOffset = adapter.maxScrollOffset(containerSize.toInt())
            // E.g. container 500, slider 100 and max offset 2000 give scale 0.2, and a zero max
            // offset gives an infinite or NaN scale, which becomes 0.
            val scale = ((containerSize - size) / maxScrollOffset).absoluteValue
            if (scale.isFinite()) scale else 0f
        }

    private var scrollPosition: Float
        get() = adapter.scrollOffset * scrollScale
        set(value) {
            coroutineScope.launch {
                val scale = scrollScale
                // A zero scale sends every slider position to offset 0 instead of dividing by
                // zero.
                adapter.scrollTo(containerSize.toInt(), if (scale == 0f) 0f else value / scale)
            }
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

    fun setPosition(uiPosition: Float) {
        val newScrollPosition = if (reverseLayout) containerSize - size - uiPosition else uiPosition
        scrollPosition = newScrollPosition
    }
}
