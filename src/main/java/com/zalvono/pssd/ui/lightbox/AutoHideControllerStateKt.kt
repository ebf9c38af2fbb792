/*
 * Hides the media controller after a delay that can be restarted on demand. reclock() bumps a
 * remembered counter, which keys a LaunchedEffect together with the shouldHideController result,
 * and any key change cancels the pending delay and starts a new one.
 */
package com.zalvono.pssd.ui.lightbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.github.alveren.compose.media.MediaState
import kotlinx.coroutines.delay

@Composable
internal fun rememberAutoHideControllerState(
    mediaState: MediaState,
    autoHideDelayTime: Long = 3000,
    shouldHideController: () -> Boolean
): AutoHideControllerState {
    val shouldHide = shouldHideController()

    val reclock = remember { mutableLongStateOf(0L) }
    val state = remember { mutableStateOf(
        AutoHideControllerState(reclockCallback = { reclock.longValue = reclock.longValue + 1 })
    ) }

    // Restarts the hide timer whenever reclock() bumps the counter
    LaunchedEffect(shouldHide, reclock.longValue) {
        // Nothing is scheduled while the controller must stay visible or while hiding is not
        // wanted.
        if (!mediaState.shouldShowControllerIndefinitely && shouldHide) {
            delay(autoHideDelayTime)
            mediaState.isControllerShowing = false
        }
    }

    return state.value
}
