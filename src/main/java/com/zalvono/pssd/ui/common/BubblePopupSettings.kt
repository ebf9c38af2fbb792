/*
 * Read-only appearance values for a bubble popup. Code outside the module cannot call the internal
 * constructor, so BubblePopupDefault.settings creates the instances.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

class BubblePopupSettings internal constructor(
    val backgroundColor: Color,
    val backgroundShape: Shape,
    val arrowHeight: Dp,
    val horizontalMargin: Dp,
)
