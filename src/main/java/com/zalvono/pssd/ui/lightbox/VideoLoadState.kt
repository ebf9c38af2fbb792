/*
 * Models each stage of loading a lightbox video as a closed hierarchy: initial, fetching file
 * info, downloading to cache with progress, then playback, with failure variants carrying the
 * exception.
 */
package com.zalvono.pssd.ui.lightbox

sealed class VideoLoadState {
    object Initial : VideoLoadState()

    sealed class LoadFileInfo : VideoLoadState() {
        object Loading : LoadFileInfo()

        data class LoadFailed(val exception: Exception) : LoadFileInfo()
    }

    sealed class DownloadCache : VideoLoadState() {
        object Preparing : DownloadCache()

        data class Downloading(val progress: Float) : DownloadCache()

        data class DownloadFailed(val exception: Exception) : DownloadCache()
    }

    /**
     * Because videoFileUri is open and overridden, callers can read it from any PlayVideo state
     * without matching Playing or PlayFailed.
     */
    sealed class PlayVideo(open val videoFileUri: String) : VideoLoadState() {
        data class Playing(override val videoFileUri: String) : PlayVideo(videoFileUri)

        data class PlayFailed(
            override val videoFileUri: String,
            val exception: Exception,
        ) : PlayVideo(videoFileUri)
    }
}
