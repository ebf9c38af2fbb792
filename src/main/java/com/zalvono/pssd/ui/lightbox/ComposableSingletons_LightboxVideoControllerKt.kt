/*
 * Provides the fixed time bar pieces for the lightbox video controller, a thin progress track and
 * a scrubber, both colored from LightMode.
 */
package com.zalvono.pssd.ui.lightbox

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.ui.LightMode

internal object ComposableSingletons_LightboxVideoControllerKt {
    /**
     * The first argument is ignored, and current and total become the played and remaining
     * weights; remaining and buffered share one half-alpha color.
     */
    val timeBarProgressContent: @Composable (Float, Float, Float) -> Unit = { _, current, total ->
        TimeBarProgress(
            playedWeight = current,
            remainingWeight = total,
            modifier = Modifier.padding(horizontal = 0.dp),
            height = 2.dp,
            playedColor = LightMode.C13,
            remainingColor = LightMode.C11.copy(alpha = 0.5f),
            bufferedColor = LightMode.C11.copy(alpha = 0.5f),
        )
    }
    /**
     * All three sizes are 12.dp, so the scrubber keeps one size while playing or seeking.
     */
    val timeBarScrubberContent: @Composable (Boolean, Boolean) -> Unit = { playing, seeking ->
        TimeBarScrubber(
            playing = playing,
            seeking = seeking,
            defaultSize = 12.dp,
            expandedSize = 12.dp,
            seekingSize = 12.dp,
            color = LightMode.C13,
        )
    }
}
