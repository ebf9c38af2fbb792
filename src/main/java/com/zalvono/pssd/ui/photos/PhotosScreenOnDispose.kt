/*
 * Runs onExitScreen when a Compose DisposableEffect disposes this result.
 */
package com.zalvono.pssd.ui.photos

import androidx.compose.runtime.DisposableEffectResult

class PhotosScreenOnDispose(
    private val onExitScreen: () -> Unit,
) : DisposableEffectResult {

    override fun dispose() {
        onExitScreen()
    }
}
