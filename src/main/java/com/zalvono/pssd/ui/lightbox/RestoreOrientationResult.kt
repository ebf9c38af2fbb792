/*
 * When the owning DisposableEffect is disposed, sets the activity's requested orientation back to
 * the value given at construction.
 */
package com.zalvono.pssd.ui.lightbox

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class RestoreOrientationResult(
    private val activity: Activity,
    private val originalRequestedOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation = originalRequestedOrientation
    }
}
