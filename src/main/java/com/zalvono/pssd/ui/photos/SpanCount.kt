/*
 * Groups three counts, one each for day, month and year, defaulting to 7, 4 and 3.
 */
package com.zalvono.pssd.ui.photos

internal data class SpanCount(
    val day: Int,
    val month: Int,
    val year: Int
) {
    companion object {
        val Default = SpanCount(7, 4, 3)
    }
}
