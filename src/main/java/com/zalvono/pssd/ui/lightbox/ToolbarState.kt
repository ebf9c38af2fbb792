/*
 * Fixed toolbar layout values plus two callbacks; toggle and setVideoControllerVisibility only
 * pass calls on to them, so any state change comes from whoever supplied the callbacks.
 */
package com.zalvono.pssd.ui.lightbox

import androidx.compose.ui.unit.Dp

internal class ToolbarState(
    val isVisible: Boolean,
    val topShadowHeight: Dp,
    val bottomShadowHeight: Dp,
    val videoControllerBottomPadding: Dp,
    val isOrientationLandscape: Boolean,
    private val onToggle: () -> Unit,
    private val onSetVideoControllerVisibility: (Boolean) -> Unit,
) {

    fun toggle() {
        onToggle()
    }

    fun setVideoControllerVisibility(isVisible: Boolean) {
        onSetVideoControllerVisibility(isVisible)
    }
}
