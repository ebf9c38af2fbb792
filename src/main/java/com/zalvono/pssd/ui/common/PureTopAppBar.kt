/*
 * Lays out a collapsible title-less bar whose visible height follows a Material 3 scroll
 * behavior's height offset, and lets the user drag it vertically when enabled.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

/**
 * A bar with no title: [navigation] at [height], shrinking by [behavior]'s height offset; with [enabled] it can
 * also be dragged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PureTopAppBar(
    height: Dp,
    enabled: Boolean,
    navigation: @Composable () -> Unit,
    behavior: TopAppBarScrollBehavior
) {
    val heightPx = with(LocalDensity.current) { height.toPx() }
    SideEffect {
        // Keeps the behavior's collapse limit at minus the full height so scrolling can hide the
        // whole bar; the guard writes only when the value changed.
        if (behavior.state.heightOffsetLimit != -heightPx) behavior.state.heightOffsetLimit = -heightPx
    }
    Layout(
        content = navigation,
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds()
            .draggable(
                orientation = Orientation.Vertical,
                enabled = enabled,
                state = rememberDraggableState { delta -> behavior.state.heightOffset += delta }
            )
    ) { measurables, constraints ->
        val fullHeight = heightPx.roundToInt()
        // E.g. heightPx 112 and offset -40 give 72; the clamp keeps the result within 0..112.
        val barHeight = (heightPx + behavior.state.heightOffset).roundToInt().coerceIn(0, fullHeight)
        val placeables = measurables.map { it.measure(constraints.copy(minHeight = 0, maxHeight = fullHeight)) }
        layout(constraints.maxWidth, barHeight) {
            // Children keep the full height and move up by the collapsed amount (-40 in that
            // example); clipToBounds hides what slides above the top.
            placeables.forEach { it.placeRelative(0, barHeight - fullHeight) }
        }
    }
}
