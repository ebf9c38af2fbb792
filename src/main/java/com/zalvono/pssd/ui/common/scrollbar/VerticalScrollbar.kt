/*
 * A vertical scrollbar that measures its own track and turns drags and taps into sliderAdapter raw
 * positions, clamped to the range from 0 to the track height minus the slider size. Each pass
 * places the thumb at sliderAdapter.position on the right edge, with the label to its left and
 * centred on the thumb. A LaunchedEffect on isDragging drives the visible flag that both views
 * receive: it turns on at once when a drag starts and turns off after a delay when the drag ends.
 */
package com.zalvono.pssd.ui.common.scrollbar

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Constraints
import com.zalvono.pssd.ui.common.scrollbar.adapter.ScrollbarAdapter
import com.zalvono.pssd.ui.common.scrollbar.adapter.SliderAdapter
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * A full-height track with [thumbView] at the slider position and [labelView] left of it. Dragging the thumb scrolls;
 * with [enabled], a tap on the track moves the thumb there. Both views are told visible while dragging and for
 * [ScrollbarStyle.hoverDurationMillis] after.
 */
@Composable
fun VerticalScrollbar(
    modifier: Modifier = Modifier,
    adapter: ScrollbarAdapter,
    sliderAdapter: SliderAdapter,
    style: ScrollbarStyle = LocalScrollbarStyle.current,
    enabled: Boolean = true,
    thumbView: @Composable (visible: Boolean) -> Unit,
    labelView: @Composable (visible: Boolean) -> Unit,
) {
    // Stays 0 until onSizeChanged reports the height, so on the first pass maxPosition is clamped
    // to 0.
    var trackHeight by remember { mutableIntStateOf(0) }
    var isDragging by remember { mutableStateOf(false) }
    var visible by remember { mutableStateOf(false) }
    // Restarts on every change of isDragging, so a new drag cancels a pending delay before it can
    // hide the views mid-drag.
    LaunchedEffect(isDragging) {
        if (isDragging) {
            visible = true
        } else {
            delay(style.hoverDurationMillis.toLong())
            visible = false
        }
    }
    // Example: a 1000 px track with a slider size of 80 gives 920; a slider taller than the track
    // gives 0 instead of a negative bound.
    val maxPosition = (trackHeight - sliderAdapter.size).coerceAtLeast(0f)
    // Each drag delta is added to the current raw position and clamped; for example, raw 900 plus
    // a delta of 50 with a max of 920 stays at 920.
    val dragState = rememberDraggableState { delta ->
        sliderAdapter.setRawPosition((sliderAdapter.rawPosition + delta).coerceIn(0f, maxPosition), true)
    }
    // The content order matters: the thumb's Box is always measurables[0], and the label is
    // whatever comes next.
    Layout(
        content = {
            Box(
                Modifier.draggable(
                    state = dragState,
                    orientation = Orientation.Vertical,
                    onDragStarted = {
                        sliderAdapter.setRawPosition(sliderAdapter.position, false)
                        isDragging = true
                    },
                    onDragStopped = { isDragging = false }
                )
            ) { thumbView(visible) }
            labelView(visible)
        },
        modifier = modifier
            .width(style.thickness)
            .onSizeChanged { trackHeight = it.height }
            .pointerInput(enabled, sliderAdapter, maxPosition) {
                // Centres the thumb on the tap point; for example, a tap at y 500 with a slider
                // size of 80 sets 460. The keys restart the detector when maxPosition changes, so
                // the clamp never uses a stale track height.
                if (enabled) detectTapGestures { offset ->
                    sliderAdapter.setRawPosition((offset.y - sliderAdapter.size / 2).coerceIn(0f, maxPosition), true)
                }
            }
    ) { measurables, constraints ->
        val thumb = measurables[0].measure(Constraints())
        // getOrNull lets labelView emit nothing; both children are measured unbounded, so they
        // keep their own sizes.
        val label = measurables.getOrNull(1)?.measure(Constraints())
        // Takes the full incoming maximum size, so the track spans the whole height the parent
        // allows.
        layout(constraints.maxWidth, constraints.maxHeight) {
            // Rounded to whole pixels, so the thumb lands on an integer row.
            val y = sliderAdapter.position.roundToInt()
            // Flush with the right edge: the thumb's right side meets the track's right side.
            val thumbX = constraints.maxWidth - thumb.width
            thumb.place(thumbX, y)
            // Centres the label on the thumb; for example, a 40 px thumb and a 20 px label put the
            // label 10 px below the thumb's top.
            label?.place(thumbX - label.width, y + (thumb.height - label.height) / 2)
        }
    }
}
