/*
 * Compose helpers around a Media3 player. One composable builds a single ExoPlayer for the
 * composition and releases it when the composition leaves. Another mirrors any player's playback
 * state into Compose state through a listener, and two small checks compare such a state value
 * with the ready and ended constants.
 */
package com.zalvono.pssd.ui.common.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * One ExoPlayer for the composition, built with [initVolume] and released when it leaves.
 */
@Composable
fun rememberManagedExoPlayer(initVolume: Float): State<ExoPlayer> {
    val context = LocalContext.current
    // Remembered without keys, so the player is built once with the first initVolume; later
    // initVolume values leave the volume unchanged.
    val playerState = remember {
        mutableStateOf(ExoPlayer.Builder(context).build().apply { volume = initVolume })
    }
    // Keyed on Unit, so this runs once; the release happens only when the composable leaves the
    // composition, and the returned State still holds the released player after that.
    DisposableEffect(Unit) {
        onDispose { playerState.value.release() }
    }
    return playerState
}

/**
 * The player's playback state (Player.STATE_*), kept up to date by a listener.
 */
@Composable
fun rememberPlaybackState(player: Player): State<Int> {
    // Keyed on the player and seeded with its current playbackState, so the value is correct
    // before the first callback and resets when a different player is passed.
    val playbackState = remember(player) { mutableIntStateOf(player.playbackState) }
    // Keyed on the player as well: when the player changes, onDispose removes the listener from
    // the old one before it is added to the new one.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                playbackState.intValue = state
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    return playbackState
}

fun isReady(playbackState: Int): Boolean = playbackState == Player.STATE_READY

val Int.isEnded: Boolean
    get() = this == Player.STATE_ENDED
