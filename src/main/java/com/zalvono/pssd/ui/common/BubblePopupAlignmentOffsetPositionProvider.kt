package com.zalvono.pssd.ui.common

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Vertically aligned to the anchor, horizontally to the window centre (as [offset] is measured), kept inside the
 * window; reports the arrow centre relative to the bubble content.
 */
internal class BubblePopupAlignmentOffsetPositionProvider(
    private val alignment: Alignment,
    private val offset: IntOffset,
    private val arrowCenter: Float,
    private val horizontalMarginPx: Float,
    private val onFitContentSuccess: (Float) -> Unit,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        val anchorPoint = alignment.align(IntSize.Zero, anchorBounds.size, layoutDirection)
        val popupPoint = alignment.align(IntSize.Zero, popupContentSize, layoutDirection)
        val x = ((windowSize.width - popupContentSize.width) / 2 + offset.x)
            .coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width))
        val y = anchorBounds.top + anchorPoint.y - popupPoint.y + offset.y
        onFitContentSuccess(arrowCenter - x - horizontalMarginPx)
        return IntOffset(x, y)
    }
}
