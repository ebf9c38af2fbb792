package com.zalvono.pssd.ui.common.gesture

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.zalvono.pssd.util.Utils

/**
 * In pixels, the same unit as the pointer positions compared against it.
 */
private const val TouchSlop = 10f

suspend fun PointerInputScope.detectClickGestures(onClick: () -> Unit) {
    var initialPressPosition: Offset? = null
    // Supplying a no-op onDoubleTap makes a quick second tap count as a double tap, so it fires no
    // second click.
    detectTapGestures(
        onDoubleTap = { },
        onPress = { position ->
            initialPressPosition = position
        },
        onTap = { position ->
            // Only treat it as a click if the pointer stayed within the touch slop of the press position
            if (initialPressPosition == null || Utils.distance(initialPressPosition!!, position) <= TouchSlop) {
                onClick()
            }
        },
    )
}
