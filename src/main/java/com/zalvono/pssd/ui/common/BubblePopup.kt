/*
 * Shows a popup bubble with a triangular arrow next to an anchor composable and keeps it placed on
 * whichever side of the anchor has more room. The public BubblePopup measures the anchor through
 * onGloballyPositioned and turns its window bounds into a BubblePopupPosition. That position goes
 * to a private BubblePopup, which hands alignment and offset to a Popup position provider.
 * BubbleLayout then draws the bubble content and the arrow at a horizontal position that the
 * provider can update after it fits the content.
 */
package com.zalvono.pssd.ui.common

import android.graphics.Rect
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

@Composable
fun BubblePopup(
    modifier: Modifier = Modifier,
    visible: Boolean,
    onDismissRequest: () -> Unit,
    settings: BubblePopupSettings = BubblePopupDefault.settings(),
    anchor: @Composable (Modifier) -> Unit,
    content: @Composable () -> Unit
) {
    // Starts as the default position and is replaced on every anchor layout pass. Each new value
    // recomposes the popup with fresh placement.
    var position by remember {
        mutableStateOf(BubblePopupPosition())
    }

    val rootView = LocalView.current.rootView
    val density = LocalDensity.current
    // Arrow height is rounded down to whole pixels because it becomes part of the integer vertical
    // offset that separates the bubble from the anchor.
    val arrowPx = with(density) { settings.arrowHeight.toPx().toInt() }

    // When hidden, only the popup leaves composition. The anchor below is still composed, so the
    // position stays current for the next time the popup is shown.
    if (visible) {
        BubblePopup(
            position = position,
            settings = settings,
            onDismissRequest = onDismissRequest
        ) {
            content()
        }
    }

    // The positioning callback runs after layout and again whenever the anchor moves within the
    // window, so the bubble follows scrolling or resizing of the anchor.
    anchor(
        modifier.onGloballyPositioned { coordinates ->
            position = calculateBubblePopupPosition(rootView, coordinates, arrowPx)
        }
    )
}

// Places the bubble below the anchor when there is more room below it, otherwise above it.
private fun calculateBubblePopupPosition(
    view: View,
    coordinates: LayoutCoordinates?,
    arrowPaddingPx: Int
): BubblePopupPosition {
    // Without coordinates there is nothing to measure, so the default position is used.
    if (coordinates == null) {
        return BubblePopupPosition()
    }

    val windowRect = Rect()
    view.getWindowVisibleDisplayFrame(windowRect)

    val bounds = coordinates.boundsInWindow()
    // Example: a visible frame with top 0 and bottom 2000 and an anchor spanning 500..600 gives
    // topSpace 500 and bottomSpace 1400, so the bubble goes below.
    val topSpace = bounds.top - windowRect.top
    val bottomSpace = windowRect.bottom - windowRect.top - bounds.bottom
    val anchorWidth = bounds.right - bounds.left
    val centerX = bounds.right - anchorWidth / 2
    // The offset is relative to the frame's horizontal center. An anchor spanning 100..300 in a
    // 1080-wide frame gives centerX 200 and offsetX 200 - 540 = -340.
    val offsetX = centerX - windowRect.centerX()

    // Equal space falls to the else branch, which places the bubble above the anchor.
    return if (topSpace < bottomSpace) {
        BubblePopupPosition(
            alignment = BubbleAlignment.TopCenter,
            offset = IntOffset(offsetX.toInt(), coordinates.size.height + arrowPaddingPx),
            centerPositionX = centerX
        )
    } else {
        BubblePopupPosition(
            alignment = BubbleAlignment.BottomCenter,
            offset = IntOffset(offsetX.toInt(), -coordinates.size.height - arrowPaddingPx),
            centerPositionX = centerX
        )
    }
}

@Composable
private fun BubblePopup(
    position: BubblePopupPosition,
    settings: BubblePopupSettings,
    onDismissRequest: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Maps the bubble's own alignment enum onto the Compose alignment that the position provider
    // uses.
    val alignment = when (position.alignment) {
        BubbleAlignment.TopCenter -> Alignment.TopCenter
        BubbleAlignment.BottomCenter -> Alignment.BottomCenter
    }
    val offset = position.offset
    val density = LocalDensity.current
    val horizontalMarginPx = with(density) { settings.horizontalMargin.toPx() }

    // This is remembered without keys, so it holds the first composition's centerPositionX.
    // Afterwards it changes only through onFitContentSuccess, which redraws the arrow at the
    // fitted x.
    val centerPositionX = remember { mutableFloatStateOf(position.centerPositionX) }

    // The provider is rebuilt only when alignment or offset changes. The arrow center and margin
    // it captures come from the composition in which it was created.
    val bubblePositionProvider = remember(alignment, offset) {
        BubblePopupAlignmentOffsetPositionProvider(
            alignment = alignment,
            offset = offset,
            arrowCenter = position.centerPositionX,
            horizontalMarginPx = horizontalMarginPx,
            onFitContentSuccess = { centerPositionX.floatValue = it }
        )
    }

    // focusable = true lets the popup take focus and receive key events such as back, which go
    // through onDismissRequest.
    Popup(
        popupPositionProvider = bubblePositionProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true)
    ) {
        // The background is drawn inside the horizontal padding, so the margin stays transparent
        // and the bubble body sits that far in from the popup edges.
        BubbleLayout(
            modifier = Modifier
                .padding(horizontal = settings.horizontalMargin)
                .background(settings.backgroundColor, settings.backgroundShape),
            color = settings.backgroundColor,
            alignment = position.alignment,
            arrowHeight = settings.arrowHeight,
            centerPositionX = centerPositionX.floatValue
        ) {
            content()
        }
    }
}

@Composable
private fun BubbleLayout(
    modifier: Modifier = Modifier,
    color: Color,
    alignment: BubbleAlignment = BubbleAlignment.TopCenter,
    arrowHeight: Dp,
    centerPositionX: Float,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    val arrowPx = with(density) { arrowHeight.toPx() }

    Box(
        modifier = modifier
            .drawBehind {
                // A non-positive center means no usable arrow position, so only the bubble body is
                // drawn.
                if (centerPositionX <= 0f) return@drawBehind

                val path = Path()
                when (alignment) {
                    // The arrow sits on the top edge and points up. With arrowPx 8 and
                    // centerPositionX 100, the triangle is (92,0), (100,-8), (108,0), drawn
                    // outside the box above it.
                    BubbleAlignment.TopCenter -> {
                        val center = Offset(centerPositionX, 0f)
                        path.apply {
                            moveTo(x = center.x, y = center.y)
                            lineTo(x = center.x - arrowPx, y = center.y)
                            lineTo(x = center.x, y = center.y - arrowPx)
                            lineTo(x = center.x + arrowPx, y = center.y)
                            lineTo(x = center.x, y = center.y)
                        }
                    }

                    // The arrow is the mirror image on the bottom edge. With the same numbers it
                    // spans (108,h), (100,h+8), (92,h) below the box.
                    BubbleAlignment.BottomCenter -> {
                        val center = Offset(centerPositionX, size.height)
                        path.apply {
                            moveTo(x = center.x, y = center.y)
                            lineTo(x = center.x + arrowPx, y = center.y)
                            lineTo(x = center.x, y = center.y + arrowPx)
                            lineTo(x = center.x - arrowPx, y = center.y)
                            lineTo(x = center.x, y = center.y)
                        }
                    }
                }
                // The arrow uses the bubble's background color, so it appears joined to the bubble
                // body.
                drawPath(path, color)
                path.close()
            },
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
