/*
 * A callback set matching the lambdas of detectDragGesturesAfterLongPress, so one object can
 * receive drag start, drag and end events.
 */
package com.zalvono.pssd.ui.photos

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

interface DragGestures {

    /**
     * See:
     * [androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress]
     */
    fun onDragStart(position: Offset)
    fun onDrag(change: PointerInputChange, offset: Offset)
    fun onDragEnd()
}
