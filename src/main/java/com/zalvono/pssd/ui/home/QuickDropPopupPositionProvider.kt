package com.zalvono.pssd.ui.home

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the upload tip popup just below the home top bar, with its right edge on the bar's right
 * edge. The tip's card sits at the end of the popup content, so it lands under the upload icon.
 */
class QuickDropPopupPositionProvider : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        return IntOffset(anchorBounds.right - popupContentSize.width, anchorBounds.bottom)
    }
}
