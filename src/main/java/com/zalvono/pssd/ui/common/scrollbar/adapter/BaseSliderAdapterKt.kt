package com.zalvono.pssd.ui.common.scrollbar.adapter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Recreated only when the adapter or container size changes; a new sliderSize alone keeps the
 * existing instance.
 */
@Composable
fun rememberSliderAdapter(
    scrollbarAdapter: ScrollbarAdapter,
    containerSize: Float,
    sliderSize: Float
): SliderAdapter = remember(scrollbarAdapter, containerSize) {
    BaseSliderAdapter(scrollbarAdapter, containerSize, sliderSize)
}
