// Stand-in for the compose media library (com.github.alveren.compose.media), which is not served
// here: the state a playback controller reads and the actions it takes, on top of a media3 Player.
package com.github.alveren.compose.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.Player

@Composable
fun rememberControllerState(state: MediaState): ControllerState =
    remember(state) { ControllerState(state) }

/**
 * Positions are read from the player whenever [triggerPositionUpdate] is called (the player does
 * not report its position by itself); play/pause follows the player's state.
 */
@Stable
class ControllerState internal constructor(private val mediaState: MediaState) {
    private var positionUpdates by mutableLongStateOf(0L)

    private val player: Player? get() = mediaState.player

    val positionMs: Long
        get() {
            positionUpdates
            mediaState.playbackState
            return player?.currentPosition?.coerceAtLeast(0L) ?: 0L
        }

    val bufferedPositionMs: Long
        get() {
            positionUpdates
            mediaState.playbackState
            return player?.bufferedPosition?.coerceAtLeast(0L) ?: 0L
        }

    val durationMs: Long
        get() {
            positionUpdates
            mediaState.playbackState
            val duration = player?.duration ?: C.TIME_UNSET
            return if (duration == C.TIME_UNSET) 0L else duration
        }

    /** True while playing or about to play: the button then offers pause. */
    val showPause: Boolean
        get() = mediaState.playWhenReady &&
            mediaState.playbackState != Player.STATE_IDLE &&
            mediaState.playbackState != Player.STATE_ENDED

    fun playOrPause() {
        val player = player ?: return
        when {
            player.playbackState == Player.STATE_IDLE -> {
                player.prepare()
                player.play()
            }
            player.playbackState == Player.STATE_ENDED -> {
                player.seekToDefaultPosition()
                player.play()
            }
            showPause -> player.pause()
            else -> player.play()
        }
        triggerPositionUpdate()
    }

    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
        triggerPositionUpdate()
    }

    fun triggerPositionUpdate() {
        positionUpdates++
    }
}
