package com.zalvono.pssd.ui.common.scrollbar.adapter

import kotlin.ranges.ClosedFloatingPointRange

/**
 * A widget that can be controlled and styled.
 *
 * A [SliderAdapter] is responsible for the computation of the position and dimensions of the
 * [Scrollbar]s widget, as well as the conversion from displacement of the widget to a position of
 * the scroll.
 */
interface SliderAdapter {
    /**
     * Relative size of the slider. The size of the container shall be a unit.
     *
     * ```
     * Size of slider
     * <-------------->
     * |----------------------------------|
     * <------------------->
     * Size of container
     * ```
     */
    val size: Float

    /**
     * The bounds of the position of the slider.
     *
     * ```
     * [0,    1] [0,       1] [0,                   1]
     * |-------| |----------| |------------------|
     * ```
     */
    val bounds: ClosedFloatingPointRange<Float>

    /**
     * position of the slider. The container is `[0~100]`, `[0~1]`.
     *
     */
    val position: Float

    /**
     * currPosition of the slider. The container is `[0~100]`, `[0~1]`.
     *
     */
    val rawPosition: Float

    /**
     * Sets the absolute position of the slider, within the [bounds].
     *
     * @param value: Float
     * @param shouldScroll: Boolean
     */
    fun setRawPosition(
        value: Float,
        shouldScroll: Boolean,
    )
}
