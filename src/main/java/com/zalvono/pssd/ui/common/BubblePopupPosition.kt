/*
 * Holds a popup's offset, alignment and horizontal center, defaulting to no offset at top center.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.ui.unit.IntOffset

internal data class BubblePopupPosition(
    val offset: IntOffset = IntOffset(0, 0),
    val alignment: BubbleAlignment = BubbleAlignment.TopCenter,
    val centerPositionX: Float = 0f,
)
