package com.zalvono.pssd.ui.common.gesture

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Based on [androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress],
 * but only the custom logic for handling the long-press trigger process is implemented here.
 * The actual pointer drag is not the concern of this function.
 * So this function does not consume the pointer change even if dragging occurs after the long-press trigger process.
 */
suspend fun PointerInputScope.detectLongClickGestures(
    onLongClick: () -> Unit,
    onLongClickCancel: () -> Unit,
) {
    // Makes onLongClickCancel fire only after onLongClick has fired, and at most once per long
    // press.
    var isLongPressed = false
    detectDragGesturesAfterLongPress(
        onDragStart = {
            isLongPressed = true
            onLongClick()
        },
        onDrag = { _, _ -> },
        onDragEnd = {
            if (isLongPressed) {
                // Cleared before the callback so a later end or cancel without a new long press
                // calls nothing.
                isLongPressed = false
                onLongClickCancel()
            }
        },
        onDragCancel = {
            if (isLongPressed) {
                isLongPressed = false
                onLongClickCancel()
            }
        },
    )
}
