/*
 * Derives the completed fraction and the remaining unit count from a total and a completed count.
 */
package com.zalvono.pssd.lib.backup

data class Progress(
    private val totalUnitCount: Int,
    private val completedUnitCount: Int
) {
    /**
     * Float division: 3 of 4 gives 0.75, while a total of 0 gives NaN or Infinity rather than
     * throwing.
     */
    val fractionCompleted: Float
        get() = completedUnitCount.toFloat() / totalUnitCount

    val uncompletedUnitCount: Int
        get() = totalUnitCount - completedUnitCount
}
