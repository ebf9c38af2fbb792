/*
 * Shows a Media3 Player inside Compose. rememberPlayState mirrors the player's playing flag into
 * Compose state through a listener. BeeComposeMediaPlayer builds a media item from the url, loads
 * it into the given player and passes saved display options to Media. It also forwards errors and
 * orientation changes. The player is supplied by the caller; the effects here only configure it.
 */
package com.zalvono.pssd.ui.common.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.github.alveren.compose.media.Media
import com.github.alveren.compose.media.MediaState
import com.github.alveren.compose.media.ResizeMode
import com.github.alveren.compose.media.ShowBuffering
import com.github.alveren.compose.media.SurfaceType

@Composable
fun rememberPlayState(player: Player?): Boolean {
    // Keyed on player, so a new player starts from false instead of keeping the previous player's
    // value.
    val checkIsPlaying = remember(player) { mutableStateOf(false) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                checkIsPlaying.value = isPlaying
            }
        }
        player?.addListener(listener)
        // Removing the listener on dispose or player change stops an old player from writing into
        // this state.
        onDispose {
            player?.removeListener(listener)
        }
    }
    return checkIsPlaying.value
}

@Composable
fun BeeComposeMediaPlayer(
    modifier: Modifier = Modifier,
    player: Player?,
    state: MediaState,
    url: String,
    content: @Composable () -> Unit = {},
    onError: (@Composable (Exception) -> Unit)? = null,
    overlay: @Composable (MediaState) -> Unit = { VideoController(state, Modifier.fillMaxSize()) }
) {
    val surfaceType = rememberSaveable { mutableStateOf(SurfaceType.TextureView) }
    val resizeMode = rememberSaveable { mutableStateOf(ResizeMode.Fit) }
    val keepContentOnPlayerReset = rememberSaveable { mutableStateOf(false) }
    val useArtwork = rememberSaveable { mutableStateOf(true) }
    val buffering = rememberSaveable { mutableStateOf(ShowBuffering.Always) }
    val playWhenReady = rememberSaveable { mutableStateOf(true) }
    val controllerHideOnTouch = rememberSaveable { mutableStateOf(true) }
    val controllerAutoShow = rememberSaveable { mutableStateOf(true) }

    // Re-runs whenever the saved playWhenReady value changes and pushes it to the player; there is
    // nothing to undo on dispose.
    DisposableEffect(player, playWhenReady.value) {
        player?.playWhenReady = playWhenReady.value
        onDispose { }
    }

    // Holds a seek as (mediaId, position). It is applied only if the id matches the item being
    // loaded, and it is cleared either way, so it runs at most once.
    val pendingSeek = remember { mutableStateOf<Pair<String, Long>?>(null) }

    // The url serves as both media id and uri, which lets the id checks below compare directly
    // against url.
    val item = remember(url) {
        MediaItem.Builder().setMediaId(url).setUri(url).build()
    }

    DisposableEffect(item, player) {
        player?.apply {
            setMediaItem(item)
            pendingSeek.value?.also { pair ->
                if (pair.first == item.mediaId) {
                    seekTo(pair.second)
                }
                pendingSeek.value = null
            }
            // prepare() comes after setMediaItem and any seek, so loading starts at the sought
            // position.
            prepare()
        }
        onDispose { }
    }

    val onOrientation = remember(state) {
        { isPortrait: Boolean ->
            if (isPortrait) {
                state.isControllerShowing = false
            }
            // The explicit Unit makes the lambda's type (Boolean) -> Unit instead of the type of
            // the if expression.
            Unit
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Media(
            state,
            modifier = Modifier.align(Alignment.Center),
            surfaceType = surfaceType.value,
            resizeMode = resizeMode.value,
            keepContentOnPlayerReset = keepContentOnPlayerReset.value,
            useArtwork = useArtwork.value,
            showBuffering = buffering.value,
            buffering = content,
            errorMessage = { error ->
                if (url == player?.currentMediaItem?.mediaId) {
                    onError?.invoke(error)
                }
            },
            controllerHideOnTouch = controllerHideOnTouch.value,
            controllerAutoShow = controllerAutoShow.value,
            controller = overlay
        )
    }

    detectScreenOrientation(onOrientation)
}
