/*
 * Declares item offsets, item count and total content size that implementers supply.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.ui.geometry.Offset

interface ItemOffsetCalculator {

    val itemOffsets: List<Offset>

    val count: Int

    val contentSize: Float
}
