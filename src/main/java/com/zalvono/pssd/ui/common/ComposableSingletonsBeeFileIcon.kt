/*
 * Supplies the success and failure slots for a Landscapist Glide image load. On success the loaded
 * painter is drawn over a fixed background color, and on failure nothing is drawn.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter

import com.skydoves.landscapist.glide.GlideImageState
import com.zalvono.pssd.ui.LightMode

object `ComposableSingletons$BeeFileIconKt` {

    /**
     * The success state argument is ignored, and only the painter is used.
     */
    internal val `lambda$136344087`: @Composable()(BoxScope.(GlideImageState.Success, Painter) -> Unit) =
        { _, painter ->
            Image(
                painter = painter,
                contentDescription = "Image",
                modifier = Modifier.background(LightMode.C18)
            )
        }

    internal val `lambda$1429677472`: @Composable() (BoxScope.(GlideImageState.Failure) -> Unit) =
        { }

}
