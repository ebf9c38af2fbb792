// Stand-in for the compose media library (com.github.alveren.compose.media), which is not served
// here: a seek bar for a player's position, drawn by the progress and scrubber slots.
package com.github.alveren.compose.media

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Dragging or tapping the bar scrubs: [onScrubStart] and [onScrubMove] get the position under the
 * finger, [onScrubStop] the position it was lifted at. While scrubbing, the bar shows the scrubbed
 * position instead of [positionMs]. [progress] gets the played and buffered fractions (0..1) and a
 * modifier filling the track; [scrubber] gets whether it is enabled and scrubbing, and a modifier
 * that places it at the played position (by its centre with [scrubberCenterAsAnchor], else by its
 * start).
 */
@Composable
fun TimeBar(
    durationMs: Long,
    positionMs: Long,
    bufferedPositionMs: Long,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    enabled: Boolean = true,
    scrubberCenterAsAnchor: Boolean = false,
    onScrubStart: ((positionMs: Long) -> Unit)? = null,
    onScrubMove: ((positionMs: Long) -> Unit)? = null,
    onScrubStop: ((positionMs: Long) -> Unit)? = null,
    progress: @Composable (fraction: Float, bufferedFraction: Float, modifier: Modifier) -> Unit =
        { fraction, bufferedFraction, progressModifier ->
            DefaultTimeBarProgress(fraction, bufferedFraction, progressModifier)
        },
    scrubber: @Composable (enabled: Boolean, scrubbing: Boolean, modifier: Modifier) -> Unit =
        { scrubberEnabled, scrubbing, scrubberModifier ->
            DefaultTimeBarScrubber(scrubberEnabled, scrubbing, scrubberModifier)
        },
) {
    var trackWidth by remember { mutableIntStateOf(0) }
    var scrubPosition by remember { mutableStateOf<Long?>(null) }
    val startPadding = with(LocalDensity.current) {
        contentPadding.calculateLeftPadding(LocalLayoutDirection.current).toPx()
    }
    val currentDuration by rememberUpdatedState(durationMs)
    val currentOnScrubStart by rememberUpdatedState(onScrubStart)
    val currentOnScrubMove by rememberUpdatedState(onScrubMove)
    val currentOnScrubStop by rememberUpdatedState(onScrubStop)

    fun positionAt(x: Float): Long {
        if (trackWidth == 0 || currentDuration <= 0L) return 0L
        return (((x - startPadding) / trackWidth).coerceIn(0f, 1f) * currentDuration).toLong()
    }

    val gestures = if (enabled) {
        Modifier
            .pointerInput(Unit) {
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        val position = positionAt(offset.x)
                        scrubPosition = position
                        currentOnScrubStart?.invoke(position)
                    },
                    onDragEnd = {
                        scrubPosition?.let { currentOnScrubStop?.invoke(it) }
                        scrubPosition = null
                    },
                    onDragCancel = {
                        scrubPosition?.let { currentOnScrubStop?.invoke(it) }
                        scrubPosition = null
                    },
                    onHorizontalDrag = { change, _ ->
                        val position = positionAt(change.position.x)
                        scrubPosition = position
                        currentOnScrubMove?.invoke(position)
                    },
                )
            }
            .pointerInput(Unit) {
                detectTapGestures { offset ->
                    val position = positionAt(offset.x)
                    currentOnScrubStart?.invoke(position)
                    currentOnScrubStop?.invoke(position)
                }
            }
    } else {
        Modifier
    }

    fun fractionOf(ms: Long): Float =
        if (durationMs <= 0L) 0f else (ms.toFloat() / durationMs).coerceIn(0f, 1f)

    val fraction = fractionOf(scrubPosition ?: positionMs)
    Box(modifier = modifier.then(gestures)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .onSizeChanged { trackWidth = it.width }
        ) {
            progress(fraction, fractionOf(bufferedPositionMs), Modifier.fillMaxSize())
            scrubber(
                enabled,
                scrubPosition != null,
                Modifier
                    .align(Alignment.CenterStart)
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                        layout(placeable.width, placeable.height) {
                            val anchor = if (scrubberCenterAsAnchor) placeable.width / 2 else 0
                            placeable.place((fraction * trackWidth).roundToInt() - anchor, 0)
                        }
                    },
            )
        }
    }
}

@Composable
private fun DefaultTimeBarProgress(fraction: Float, bufferedFraction: Float, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val y = size.height / 2
        val stroke = 2.dp.toPx()
        drawLine(Color(0x33FFFFFF), Offset(0f, y), Offset(size.width, y), stroke)
        drawLine(Color(0xCCFFFFFF), Offset(0f, y), Offset(size.width * bufferedFraction, y), stroke)
        drawLine(Color.White, Offset(0f, y), Offset(size.width * fraction, y), stroke)
    }
}

@Composable
private fun DefaultTimeBarScrubber(enabled: Boolean, scrubbing: Boolean, modifier: Modifier) {
    val size = when {
        !enabled -> 0.dp
        scrubbing -> 16.dp
        else -> 12.dp
    }
    Spacer(modifier = modifier.size(size).background(Color.White, CircleShape))
}
