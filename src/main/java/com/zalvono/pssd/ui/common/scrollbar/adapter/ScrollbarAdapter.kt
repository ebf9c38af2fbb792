package com.zalvono.pssd.ui.common.scrollbar.adapter

/**
 * Offsets are pixels along the scroll axis. containerSize is passed because some adapters estimate
 * the content length.
 */
interface ScrollbarAdapter {
    /**
     * The scroll offset
     */
    val scrollOffset: Float

    /**
     * The maximum offset this element can be scrolled to.
     *
     * @param containerSize The size of the container
     */
    fun maxScrollOffset(containerSize: Int): Float

    /**
     * Scroll to the given [scrollOffset].
     *
     * @param containerSize The size of the container
     * @param scrollOffset The target scroll offset
     */
    suspend fun scrollTo(
        containerSize: Int,
        scrollOffset: Float,
    )
}
