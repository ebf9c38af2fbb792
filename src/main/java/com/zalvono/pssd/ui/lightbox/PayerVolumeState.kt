/*
 * Mirrors a media3 Player's volume into Compose state. rememberVolumeDetector copies the volume
 * into a caller-owned state and keeps the old value when no player exists.
 * rememberPlayerVolumeState checks the volume every 100 ms and pairs it with a mute callback that
 * sets the player's volume to 0 or 1.
 */
package com.zalvono.pssd.ui.lightbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.media3.common.Player
import com.github.alveren.compose.media.MediaState
import kotlinx.coroutines.delay

@Composable
fun rememberVolumeDetector(
    player: Player?,
    volumeState: MutableState<Float>,
): VolumeDetector {
    fun getLatestVolume() = player?.volume ?: volumeState.value

    val latestVolume = getLatestVolume()
    // Rebuilt only when the player or the state object changes, and the callback reads the volume
    // when it is called.
    val volumeDetector = remember(player, volumeState) {
        VolumeDetector {
            volumeState.value = getLatestVolume()
        }
    }
    // Runs again only when the volume read during composition changes.
    LaunchedEffect(latestVolume) {
        volumeState.value = latestVolume
    }

    return volumeDetector
}

@Composable
fun rememberPlayerVolumeState(mediaState: MediaState): PlayerVolumeState {
    val onSwitchMute = remember {
        mutableStateOf<(Boolean) -> Unit>({ value ->
            setMuted(mediaState, value)
        })
    }
    val volumeState = remember {
        mutableStateOf(
            PlayerVolumeState(
                volume = getVolume(mediaState),
                onSwitchMute = onSwitchMute.value
            )
        )
    }
    // Polls the player volume so external changes are reflected in the state
    LaunchedEffect(mediaState) {
        while (true) {
            // The same remembered lambda is used on every tick, so an unchanged volume gives an
            // equal value and causes no recomposition.
            volumeState.value = PlayerVolumeState(
                volume = getVolume(mediaState),
                onSwitchMute = onSwitchMute.value
            )
            delay(100)
        }
    }
    return volumeState.value
}

private fun getVolume(mediaState: MediaState): Float {
    // With no player the volume reads as 0, so isMuted reports true.
    return mediaState.player?.volume ?: 0f
}

private fun isMuted(mediaState: MediaState): Boolean {
    return mediaState.player?.volume == 0f
}

private fun setMuted(
    mediaState: MediaState,
    muted: Boolean,
) {
    mediaState.player?.volume = if (muted) 0f else 1f
}
