/*
 * Holds fixed composable lambdas for the lightbox image. The media slot and the Glide loading and
 * failure slots render nothing, and the success slot draws the loaded painter so it fills its box.
 */
package com.zalvono.pssd.ui.lightbox

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import com.github.alveren.compose.media.MediaState
import com.skydoves.landscapist.glide.GlideImageState

/**
 * Helper object holding the static composable lambdas of the lightbox screen
 */
internal object ComposableSingletons_LightboxScreenKt {
    val mediaStateContent: @Composable (MediaState) -> Unit = { _ -> }
    val emptyContent: @Composable () -> Unit = {  }
    val glideLoadingContent: @Composable BoxScope.(GlideImageState.Loading) -> Unit = { _ ->  }
    /**
     * The first parameter is the Success state despite its name, and only the second, the loaded
     * Painter, is drawn, with no content description.
     */
    val glideSuccessContent: @Composable BoxScope.(GlideImageState.Success, Painter) -> Unit = { painter, imagePainter ->
        Image(
            painter = imagePainter,
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }
    val glideFailureContent: @Composable BoxScope.(GlideImageState.Failure) -> Unit = { _ ->  }
}
