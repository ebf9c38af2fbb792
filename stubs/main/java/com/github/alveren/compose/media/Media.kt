// Stand-in for the compose media library (com.github.alveren.compose.media), which is not served
// here: a composable that shows the video of a media3 Player, with buffering, error and
// controller slots.
package com.github.alveren.compose.media

import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Fills the space it is given; the video sits in the middle, sized by [resizeMode]. A tap toggles
 * the controller when [controllerHideOnTouch] is set, and [controllerAutoShow] brings the
 * controller up whenever playback is idle, ended or paused. [useArtwork] is accepted, but this
 * stand-in shows no artwork.
 */
@Composable
fun Media(
    state: MediaState,
    modifier: Modifier = Modifier,
    surfaceType: SurfaceType = SurfaceType.SurfaceView,
    resizeMode: ResizeMode = ResizeMode.Fit,
    keepContentOnPlayerReset: Boolean = false,
    useArtwork: Boolean = true,
    showBuffering: ShowBuffering = ShowBuffering.Never,
    buffering: (@Composable () -> Unit)? = null,
    errorMessage: (@Composable (PlaybackException) -> Unit)? = null,
    controllerHideOnTouch: Boolean = true,
    controllerAutoShow: Boolean = true,
    controller: (@Composable (MediaState) -> Unit)? = null,
) {
    val player = state.player
    val tapModifier = if (controller != null && controllerHideOnTouch) {
        Modifier.pointerInput(state) {
            detectTapGestures { state.isControllerShowing = !state.isControllerShowing }
        }
    } else {
        Modifier
    }
    Box(modifier = modifier.fillMaxSize().then(tapModifier), contentAlignment = Alignment.Center) {
        val aspectRatio = state.contentAspectRatio
        val videoModifier = if (resizeMode == ResizeMode.Fit && aspectRatio > 0f) {
            Modifier.aspectRatio(aspectRatio)
        } else {
            Modifier.fillMaxSize()
        }
        if (player != null || keepContentOnPlayerReset) {
            key(surfaceType) {
                AndroidView(
                    factory = { context ->
                        if (surfaceType == SurfaceType.TextureView) TextureView(context) else SurfaceView(context)
                    },
                    modifier = videoModifier,
                    onRelease = { view -> view.bindPlayer(null) },
                    update = { view -> view.bindPlayer(player) },
                )
            }
        }

        val isBuffering = state.playbackState == Player.STATE_BUFFERING
        val showBufferingNow = when (showBuffering) {
            ShowBuffering.Never -> false
            ShowBuffering.WhenPlaying -> isBuffering && state.playWhenReady
            ShowBuffering.Always -> isBuffering
        }
        if (showBufferingNow) buffering?.invoke()

        state.playerError?.let { error -> errorMessage?.invoke(error) }

        if (controller != null) {
            val showIndefinitely = state.shouldShowControllerIndefinitely
            LaunchedEffect(showIndefinitely, controllerAutoShow) {
                if (controllerAutoShow && showIndefinitely) state.isControllerShowing = true
            }
            controller(state)
        }
    }
}

/** Moves the video output of the player last bound to this view over to [player]. */
private fun View.bindPlayer(player: Player?) {
    val bound = tag as? Player
    if (bound === player) return
    when (this) {
        is TextureView -> {
            bound?.clearVideoTextureView(this)
            player?.setVideoTextureView(this)
        }
        is SurfaceView -> {
            bound?.clearVideoSurfaceView(this)
            player?.setVideoSurfaceView(this)
        }
    }
    tag = player
}
