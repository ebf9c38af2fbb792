/*
 * Pairs a live photo's load and video flags with callbacks: readers get plain values, while each
 * setter only forwards to the callback its creator supplied and never changes this object.
 */
package com.zalvono.pssd.ui.lightbox

internal data class LivePhotoState(
    val photoItemLoadState: PhotoItemLoadState,
    val videoVisibilitySource: VideoVisibilitySource,
    val isVideoVisible: Boolean,
    val isProcessing: Boolean,
    private val isVideoPreview: Boolean,
    private val onChangePhotoItemLoadState: (PhotoItemLoadState) -> Unit,
    private val onSetVideoVisibility: (Boolean, VideoVisibilitySource) -> Unit,
    private val onSetProcessing: (Boolean) -> Unit
) {
    enum class VideoVisibilitySource {
        LongClick,
        Icon
    }

    /**
     * The photo stays shown while the video is hidden, or during a video preview even when the
     * video is visible.
     */
    val isPhotoVisible: Boolean
        get() = isVideoVisible.not() || isVideoPreview

    val isVideoVisibleByClickingIcon: Boolean
        get() = isVideoVisible && videoVisibilitySource == VideoVisibilitySource.Icon

    fun changePhotoItemLoadState(loadState: PhotoItemLoadState) =
        onChangePhotoItemLoadState(loadState)

    /**
     * Defaults to LongClick, unlike the adapter's Icon default.
     */
    fun setVideoVisibility(
        isVisible: Boolean,
        source: VideoVisibilitySource = VideoVisibilitySource.LongClick
    ) = onSetVideoVisibility(isVisible, source)

    fun setProcessing(isProcessing: Boolean) = onSetProcessing(isProcessing)
}
