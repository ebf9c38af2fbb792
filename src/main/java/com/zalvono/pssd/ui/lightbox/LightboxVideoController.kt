/*
 * Draws the video control overlay for the lightbox. When the media state reports the controller as
 * showing, it fades in a centred play/pause button and a bottom bar. The bar holds the elapsed
 * time, a custom-drawn seek bar, the total duration and a mute toggle. A shared flag is set for
 * the length of a scrub, and the auto-hide holder gets a predicate that is true only while no
 * scrub is in progress. Button taps call reclock on that holder, and a separate effect unmutes the
 * player once device volume rises above zero.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.zalvono.pssd.ui.lightbox

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material.IconButton
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.github.alveren.compose.media.ControllerState
import com.github.alveren.compose.media.MediaState
import com.github.alveren.compose.media.TimeBar
import com.github.alveren.compose.media.rememberControllerState
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.common.LightRippleTheme
import com.zalvono.pssd.ui.common.getNavigationBarsHorizontalPaddingValues
import com.zalvono.pssd.util.DateUtil
import kotlinx.coroutines.delay

/**
 * Interval in milliseconds for the position polling loop, giving about five position refreshes per
 * second while the controls are shown.
 */
private const val VideoTriggerPositionUpdateDelayTime = 200L

@Composable
fun LightboxVideoController(
    mediaState: MediaState,
    playerVolumeState: PlayerVolumeState,
    deviceVolumeState: DeviceVolumeState,
    modifier: Modifier = Modifier,
    values: PaddingValues = PaddingValues(0.dp)
) {
    val controllerState = rememberControllerState(mediaState)
    // True only between the seek bar's scrub start and scrub stop callbacks, so the auto-hide
    // predicate below reports false while the user is dragging.
    val controllerVisible = remember { mutableStateOf(false) }
    val controllerClock =
        rememberAutoHideControllerState(mediaState, shouldHideController = { !controllerVisible.value })

    // Fades between the shown and hidden states whenever isControllerShowing flips. The whole
    // overlay is removed from composition when hidden.
    Crossfade(
        targetState = mediaState.isControllerShowing,
        modifier = modifier,
        label = ""
    ) { isShowing ->
        if (isShowing) {
            Box(modifier = Modifier.fillMaxSize()) {
                PlayerButton(
                    controllerState = controllerState,
                    actionWhileClicking = remember(controllerClock) { { controllerClock.reclock() } }
                )
                BottomBar(
                    state = mediaState,
                    playerVolumeState = playerVolumeState,
                    deviceVolumeState = deviceVolumeState,
                    controllerState = controllerState,
                    controllerVisible = controllerVisible,
                    modifier = modifier.padding(values),
                    actionWhileClicking = remember(controllerClock) { { controllerClock.reclock() } }
                )
            }
            // Lives inside the shown branch, so it starts when the controls enter composition and
            // is cancelled when they leave. Position is therefore polled only while the bar is
            // visible.
            LaunchedEffect(Unit) {
                while (true) {
                    delay(VideoTriggerPositionUpdateDelayTime)
                    controllerState.triggerPositionUpdate()
                }
            }
        }
    }

    // Unmute the player once the device volume has been raised above zero
    LaunchedEffect(deviceVolumeState, playerVolumeState) {
        if (deviceVolumeState.hasChanged && deviceVolumeState.volume > 0f && playerVolumeState.isMuted) {
            playerVolumeState.switchMute()
        }
    }
}

@Composable
private fun BoxScope.BottomBar(
    state: MediaState,
    playerVolumeState: PlayerVolumeState,
    deviceVolumeState: DeviceVolumeState,
    controllerState: ControllerState,
    controllerVisible: MutableState<Boolean>,
    modifier: Modifier = Modifier,
    actionWhileClicking: () -> Unit
) {
    // The pair holds the navigation-bar insets, with first applied as start padding and second as
    // end padding, so the row clears side navigation bars.
    val padding = getNavigationBarsHorizontalPaddingValues()
    Row(
        modifier = modifier
            .align(Alignment.BottomCenter)
            .padding(start = padding.first, end = padding.second),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Elapsed position, laid out left of the bar.
        TimeText(controllerState.positionMs)
        // weight(1f) gives the bar all width left over by the two time labels and the button.
        // systemGestureExclusion lets horizontal drags near screen edges reach the bar instead of
        // the system back gesture.
        TimeBar(
            durationMs = controllerState.durationMs,
            positionMs = controllerState.positionMs,
            bufferedPositionMs = controllerState.bufferedPositionMs,
            modifier = Modifier
                .systemGestureExclusion()
                .height(12.dp)
                .weight(1f),
            contentPadding = PaddingValues(horizontal = 14.dp),
            scrubberCenterAsAnchor = true,
            onScrubStart = remember(controllerVisible) { { controllerVisible.value = true } },
            onScrubStop = remember(controllerVisible, controllerState) {
                {
                    // The flag is cleared before seeking, so the auto-hide predicate is allowed to
                    // hide again from this point.
                    controllerVisible.value = false
                    controllerState.seekTo(it)
                }
            },
            progress = { fraction, duration, modifier ->
                TimeBarProgress(
                    fraction = fraction,
                    secondaryFractionMs = duration,
                    modifier = modifier
                )
            },
            scrubber = { enabled, isFocused, modifier ->
                TimeBarScrubber(
                    enabled = enabled,
                    isFocused = isFocused,
                    modifier = modifier
                )
            }
        )
        // Total duration, right of the bar.
        TimeText(controllerState.durationMs)
        // Shows the muted icon if either the player or the device is muted.
        VoiceButton(
            muted = playerVolumeState.isMuted || deviceVolumeState.isMuted,
            actionWhileClicking = remember(actionWhileClicking, deviceVolumeState, playerVolumeState) {
                {
                    actionWhileClicking()
                    // With the device muted, a tap only restarts the hide timer and leaves the
                    // player's own mute flag unchanged.
                    if (!deviceVolumeState.isMuted) {
                        playerVolumeState.switchMute()
                    }
                }
            }
        )
    }
}

/**
 * Large centred play/pause toggle, drawn over the video inside the overlay box.
 */
@Composable
private fun BoxScope.PlayerButton(
    controllerState: ControllerState,
    actionWhileClicking: () -> Unit
) {
    CompositionLocalProvider(
        LocalRippleTheme provides LightRippleTheme
    ) {
        IconButton(
            modifier = Modifier.align(Alignment.Center),
            onClick = remember(actionWhileClicking, controllerState) {
                {
                    // Restarts the hide timer before toggling, so the controls stay up after the
                    // tap.
                    actionWhileClicking()
                    controllerState.playOrPause()
                }
            }
        ) {
            // Shows the pause icon while controllerState reports showPause, otherwise the play
            // icon.
            Image(
                painter = painterResource(
                    if (controllerState.showPause) R.drawable.ic_lightbox_video_pause else R.drawable.ic_lightbox_video_play
                ),
                contentDescription = null,
                modifier = Modifier.size(76.dp)
            )
        }
    }
}

/**
 * Monospace digits keep the label width steady as the time ticks, so the bar beside it does not
 * shift.
 */
@Composable
private fun TimeText(ms: Long) {
    Text(
        text = "${DateUtil.getTimeString(ms)}",
        color = Color.White,
        fontFamily = FontFamily.Monospace,
        style = BeeFont.LF7
    )
}

/**
 * Draws the track in up to three rounded segments: played, secondary, and the rest. For example,
 * with width 300px, fraction 0.25 and secondary 0.6, the segments span 0–75, 75–180 and 180–300.
 */
@Composable
private fun TimeBarProgress(
    fraction: Float,
    secondaryFractionMs: Float,
    modifier: Modifier,
    progressHeight: Dp = 2.dp,
    primaryColor: Color = Color(0xFFFFFFFF),
    secondaryColor: Color = Color(0xCCFFFFFF),
    fractionalColor: Color = Color(0x33FFFFFF)
) {
    Canvas(
        modifier = modifier.fillMaxSize(),
        onDraw = remember(fraction, secondaryFractionMs, progressHeight, primaryColor, secondaryColor, fractionalColor) {
            {
                var endX = 0f
                val width = size.width
                // This is the top edge of the strip, centred vertically. With a 12dp height and a
                // 2dp strip, it sits at 5dp.
                val yCenter = size.height / 2 - progressHeight.toPx() / 2
                val startY = yCenter
                val rectSize = Size(width, progressHeight.toPx())
                val cornerRadius = CornerRadius(progressHeight.toPx() / 2)
                // When fraction is 0, endX stays 0 and no played segment is drawn.
                if (fraction > 0) {
                    endX = fraction * width
                    drawRoundRect(
                        primaryColor,
                        topLeft = Offset(0f, startY),
                        size = rectSize.copy(width = endX - 0f),
                        cornerRadius = cornerRadius
                    )
                }
                // If the secondary fraction is not ahead of the played fraction, this segment is
                // skipped and the remainder starts at the played end.
                if (secondaryFractionMs > fraction) {
                    val startX = endX
                    endX = secondaryFractionMs * width
                    drawRoundRect(
                        secondaryColor,
                        topLeft = Offset(startX, startY),
                        size = rectSize.copy(width = endX - startX),
                        cornerRadius = cornerRadius
                    )
                }
                // When endX reaches the full width, as at fraction 1, no remainder segment is
                // drawn.
                if (endX < size.width) {
                    drawRoundRect(
                        fractionalColor,
                        topLeft = Offset(endX, startY),
                        size = rectSize.copy(width = size.width - endX),
                        cornerRadius = cornerRadius
                    )
                }
            }
        }
    )
}

/**
 * The chosen dp value is used as both width and height of the shape, so it sets the circle's full
 * diameter.
 */
@Composable
private fun TimeBarScrubber(
    enabled: Boolean,
    isFocused: Boolean,
    modifier: Modifier = Modifier,
    radius: Dp = 12.dp,
    radiusWhenHidden: Dp = 0.dp,
    radiusWhenFocused: Dp = 16.dp,
    color: Color = Color(0xFFFFFFFF),
    shape: Shape = CircleShape
) {
    Spacer(
        modifier = modifier
            .size(
                when {
                    // A disabled bar gets a zero size, which hides the thumb entirely; focus
                    // enlarges it from 12dp to 16dp.
                    !enabled -> radiusWhenHidden
                    isFocused -> radiusWhenFocused
                    else -> radius
                }
            )
            .background(color, shape)
    )
}

/**
 * A 56dp touch target wrapping a 24dp icon; the muted flag selects the volume-off or volume-on
 * drawable.
 */
@Composable
private fun VoiceButton(
    muted: Boolean,
    actionWhileClicking: () -> Unit
) {
    CompositionLocalProvider(
        LocalRippleTheme provides LightRippleTheme
    ) {
        IconButton(
            onClick = actionWhileClicking,
            modifier = Modifier.size(56.dp)
        ) {
            Image(
                painter = painterResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_on),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }
    }
}
