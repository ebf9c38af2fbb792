/*
 * Holds a page index and passes video-visibility requests to a callback that its owner assigns.
 */
package com.zalvono.pssd.ui.lightbox

internal class LivePhotoAdapter(
    val settledPage: Int
) {
    var onSetVideoVisibility: (
        ((Boolean, LivePhotoState.VideoVisibilitySource) -> Unit)
    )? = null

    fun setVideoVisibillity(
        isVisible: Boolean,
        source: LivePhotoState.VideoVisibilitySource =
            LivePhotoState.VideoVisibilitySource.Icon
    ) {
        // Does nothing until onSetVideoVisibility is assigned; the source defaults to Icon.
        onSetVideoVisibility?.invoke(isVisible, source)
    }
}
