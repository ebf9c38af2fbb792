/*
 * Immutable UI state for the live-photo icon, whose default is hidden, enabled and ready to play.
 */
package com.zalvono.pssd.ui.lightbox

import androidx.compose.runtime.Immutable

@Immutable
data class LivePhotoIconState(
    val isVisible: Boolean,
    val isEnable: Boolean,
    val videoState: VideoState
) {
    companion object {
        val Default = LivePhotoIconState(
            isVisible = false,
            isEnable = true,
            videoState = VideoState.Ready
        )
    }

    enum class VideoState {
        Ready,
        Playing,
        Played,
        Processing
    }

    /**
     * True only when the icon is visible and its video is Processing.
     */
    val processingTextVisible: Boolean
        get() = isVisible && videoState == VideoState.Processing
}
