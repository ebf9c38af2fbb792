package com.github.alveren.compose.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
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
