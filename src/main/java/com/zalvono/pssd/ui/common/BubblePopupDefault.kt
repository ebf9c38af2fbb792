/*
 * Builds BubblePopupSettings from optional arguments. Omitted ones default to a red background,
 * the theme's medium shape, and 8 dp for both the arrow height and the horizontal margin.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object BubblePopupDefault {

    /**
     * Must be called from a composable, because the default shape is read from MaterialTheme.
     */
    @Composable
    fun settings(
        backgroundColor: Color = Color.Red,
        backgroundShape: Shape = MaterialTheme.shapes.medium,
        arrowHeight: Dp = 8.dp,
        horizontalMargin: Dp = 8.dp,
    ): BubblePopupSettings {
        return BubblePopupSettings(
            backgroundColor = backgroundColor,
            backgroundShape = backgroundShape,
            arrowHeight = arrowHeight,
            horizontalMargin = horizontalMargin,
        )
    }
}
