package com.zalvono.pssd.ui.common.scrollbar.adapter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Recreated when the adapter, container size or slider size changes.
 */
@Composable
fun rememberSliderAdapter(
    scrollbarAdapter: ScrollbarAdapter,
    containerSize: Float,
    sliderSize: Float
): SliderAdapter = remember(scrollbarAdapter, containerSize, sliderSize) {
    BaseSliderAdapter(scrollbarAdapter, containerSize, sliderSize)
}
