package com.github.alveren.compose.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/**
 * Remembers a [MediaState] for [player] and keeps its player up to date on every recomposition.
 */
@Composable
fun rememberMediaState(player: Player): MediaState {
    // remember runs its initializer only once, so the next line keeps the state pointed at
    // whichever player is passed on later recompositions.
    val mediaState = remember { MediaState(player) }
    mediaState.setPlayer(player)
    return mediaState
}

/**
 * The player of a [Media] and what it shows: playback state, error, video size, and whether the
 * controller is showing. It listens to the player it holds and follows [setPlayer].
 */
@Stable
class MediaState(player: Player?) {
    private val playerState = mutableStateOf<Player?>(null)
    val player: Player? get() = playerState.value

    var isControllerShowing by mutableStateOf(false)

    internal var playbackState by mutableIntStateOf(Player.STATE_IDLE)
        private set
    internal var playWhenReady by mutableStateOf(false)
        private set
    internal var playerError by mutableStateOf<PlaybackException?>(null)
        private set
    private var videoSize by mutableStateOf(VideoSize.UNKNOWN)

    /** Idle, ended or paused: the controller should stay up. */
    val shouldShowControllerIndefinitely: Boolean
        get() = player == null || playbackState == Player.STATE_IDLE ||
            playbackState == Player.STATE_ENDED || !playWhenReady

    /** Width / height of the video, `0f` while unknown. */
    val contentAspectRatio: Float
        get() = videoSize.aspectRatio

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = readFrom(player)
    }

    init {
        setPlayer(player)
    }

    fun setPlayer(player: Player?) {
        if (this.player === player) return
        this.player?.removeListener(listener)
        playerState.value = player
        player?.addListener(listener)
        if (player != null) readFrom(player)
    }

    private fun readFrom(player: Player) {
        playbackState = player.playbackState
        playWhenReady = player.playWhenReady
        playerError = player.playerError
        videoSize = player.videoSize
    }
}

/**
 * Get aspect ratio of the VideoSize, taking the pixel ratio into account. `0f` if the height is 0.
 */
private val VideoSize.aspectRatio: Float
    get() {
        // A zero height would divide by zero. Example: 1440x1080 with pixel ratio 4/3 gives
        // 1920/1080, about 1.78.
        return if (height == 0) {
            0f
        } else {
            (width * pixelWidthHeightRatio) / height
        }
    }

/**
 * Get aspect ratio of the Painter. `0f` if the ratio is unavailable.
 */
private val Painter.aspectRatio: Float
    get() {
        val painterIntrinsicSize = intrinsicSize
        // Unspecified or NaN dimensions mean the painter has no intrinsic size.
        return if (painterIntrinsicSize == Size.Unspecified
            || painterIntrinsicSize.width.isNaN()
            || painterIntrinsicSize.height.isNaN()
            || painterIntrinsicSize.height == 0f
        ) 0f else (painterIntrinsicSize.width / painterIntrinsicSize.height)
    }
