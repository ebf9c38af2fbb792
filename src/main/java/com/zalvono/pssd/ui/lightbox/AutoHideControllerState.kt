/*
 * Wraps a callback so callers can restart the controller's auto-hide timer.
 */
package com.zalvono.pssd.ui.lightbox

import androidx.compose.runtime.Stable

@Stable
class AutoHideControllerState(private val reclockCallback: () -> Unit) {
    fun reclock() {
        reclockCallback()
    }
}
