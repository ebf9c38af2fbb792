/*
 * Draws an overlay of video playback controls on top of a player whose visibility flag lives in
 * the MediaState. VideoController reads that flag, and while it is set it composes the scrim, the
 * buttons and the TimeBar, plus two effects: one hides the overlay after a quiet period and one
 * keeps refreshing the playback position. Play/pause and fullscreen taps bump a shared interaction
 * counter, which restarts the hide timer. Scrubbing pauses the hide timer, and the seek happens
 * only when the scrub ends. In landscape the system bars are hidden while the controls are
 * showing.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.zalvono.pssd.ui.common.player

import android.app.Activity
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material.IconButton
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.github.alveren.compose.media.ControllerState
import com.github.alveren.compose.media.MediaState
import com.github.alveren.compose.media.TimeBar
import com.github.alveren.compose.media.rememberControllerState
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.LightRippleTheme
import com.zalvono.pssd.util.DateUtil
import kotlinx.coroutines.delay

/**
 * Three seconds without an interaction, while hiding is allowed, before the overlay hides itself.
 */
private const val VideoControllerAutoHideDelayTime = 3_000L
/**
 * The position is refreshed every 200 ms, which is five updates a second for the time text and the
 * TimeBar.
 */
private const val VideoTriggerPositionUpdateDelayTime = 200L

@Composable
fun VideoController(
    mediaState: MediaState,
    modifier: Modifier = Modifier
) {
    val controllerState = rememberControllerState(mediaState)
    var isScrubbing by remember { mutableStateOf(false) }
    // This is false while the user drags the scrubber or while the media state asks for the
    // controls to stay visible. It is a key of the hide effect, so each change restarts that
    // effect.
    val canAutoHide = !mediaState.shouldShowControllerIndefinitely && !isScrubbing
    // Only changes to this counter matter, never its value. Each increment restarts the hide
    // countdown, because the counter is a LaunchedEffect key.
    var interactionCount by remember { mutableStateOf(0) }
    val screenState = rememberScreenState()
    // The hidden branch composes nothing. When the controls hide, both effects below leave
    // composition and are cancelled, which stops the polling loop too.
    Crossfade(
        targetState = mediaState.isControllerShowing,
        modifier = modifier,
        label = ""
    ) { isControllerShowing ->
        if (isControllerShowing) {
            // A semi-transparent black scrim covers the whole video behind the controls.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x98000000)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The counter is bumped before playback toggles, so pressing play or pause
                // restarts the three-second countdown.
                PlayerButton(
                    controllerState = controllerState,
                    onPlayOrPause = { interactionCount++ }
                )
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,

                    ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TimeText(
                            positionMs = controllerState.positionMs,
                            durationMs = controllerState.durationMs
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // The click flips between the two modes based on the current landscape
                        // state, and it also counts as an interaction.
                        FullscreenButton(
                            isLandscape = screenState.isLandscape,
                            onClick = {
                                interactionCount++
                                if (screenState.isLandscape) screenState.exitFullscreen()
                                else screenState.enterFullscreen()
                            }
                        )
                    }
                    // The gesture exclusion stops drags near the screen edges from being taken as
                    // system back gestures. The position passed to onScrubStop is the only value
                    // sent to seekTo, so no seek happens during the drag.
                    TimeBar(
                        durationMs = controllerState.durationMs,
                        positionMs = controllerState.positionMs,
                        bufferedPositionMs = controllerState.bufferedPositionMs,
                        modifier = Modifier
                            .systemGestureExclusion()
                            .fillMaxWidth()
                            .height(28.dp),
                        contentPadding = PaddingValues(12.dp),
                        scrubberCenterAsAnchor = true,
                        onScrubStart = { isScrubbing = true },
                        onScrubStop = {
                            isScrubbing = false
                            controllerState.seekTo(it)
                        }
                    )
                }
            }
            // This is composed only while the controls show, so the system bars are hidden or
            // shown again only while the overlay is visible.
            handleSystemBarsVisibility(isFullscreen = screenState.isLandscape)
            // Every interaction restarts the auto-hide countdown
            LaunchedEffect(canAutoHide, interactionCount) {
                // When hiding is not allowed the effect just ends. It starts a fresh full delay
                // once canAutoHide turns true again, for example when a scrub ends.
                if (canAutoHide) {
                    delay(VideoControllerAutoHideDelayTime)
                    mediaState.isControllerShowing = false
                }
            }

            // The Unit key starts this loop once each time the controls appear, and it runs until
            // the visible branch leaves composition.
            LaunchedEffect(Unit) {
                while (true) {
                    delay(VideoTriggerPositionUpdateDelayTime)
                    controllerState.triggerPositionUpdate()
                }
            }
        }
    }
}

/**
 * Must be called inside a Box, since it centers itself with BoxScope.align.
 */
@Composable
fun BoxScope.PlayerButton(
    controllerState: ControllerState,
    onPlayOrPause: () -> Unit
) {
    // The ripple theme is swapped only for this button, so the press feedback is drawn with
    // LightRippleTheme over the dark scrim.
    CompositionLocalProvider(LocalRippleTheme provides LightRippleTheme) {
        IconButton(
            onClick = {
                onPlayOrPause()
                controllerState.playOrPause()
            },
            modifier = Modifier.align(Alignment.Center)
        ) {
            // The pause icon shows when controllerState.showPause is true, and the play icon shows
            // otherwise.
            Image(
                painter = painterResource(
                    if (controllerState.showPause) R.drawable.ic_video_pause
                    else R.drawable.ic_video_play
                ),
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
        }
    }
}

/**
 * Shows the position and the duration as one line separated by a bullet, each formatted by
 * DateUtil.getTimeString.
 */
@Composable
fun TimeText(
    positionMs: Long,
    durationMs: Long
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = "${DateUtil.getTimeString(positionMs)} • ${DateUtil.getTimeString(durationMs)}",
            color = LightMode.C18,
            style = BeeFont.LF7
        )
    }
}

/**
 * The icon reflects the current mode: in landscape it shows the exit icon, otherwise the enter
 * icon. The action itself is left to the caller.
 */
@Composable
fun FullscreenButton(
    isLandscape: Boolean,
    onClick: () -> Unit
) {
    CompositionLocalProvider(LocalRippleTheme provides LightRippleTheme) {
        IconButton(
            onClick = onClick
        ) {
            Image(
                painter = painterResource(
                    if (isLandscape) R.drawable.ic_fullscreen_exit
                    else R.drawable.ic_fullscreen
                ),
                contentDescription = null,
                modifier = Modifier
                    .size(30.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
        }
    }
}

/**
 * Requires the view's context to be an Activity, because the cast needs it to reach the window.
 */
@Composable
private fun handleSystemBarsVisibility(
    isFullscreen: Boolean
) {
    val view = LocalView.current
    val context = view.context
    val window = (context as Activity).window

    // Keyed on isFullscreen, so the insets change only when the mode flips, not on every
    // recomposition.
    LaunchedEffect(isFullscreen) {
        // Skipped in preview or editor rendering, which has no real window to change.
        if (!view.isInEditMode) {
            val windowInsetsController = WindowCompat.getInsetsController(window, view)
            if (isFullscreen) {
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
