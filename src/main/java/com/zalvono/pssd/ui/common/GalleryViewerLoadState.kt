/*
 * Load states for a gallery viewer: three singleton states, plus Failed as a data class.
 */
package com.zalvono.pssd.ui.common

/**
 * Failed keeps the causing exception.
 */
internal sealed class GalleryViewerLoadState {
    object Init : GalleryViewerLoadState()

    object Loading : GalleryViewerLoadState()

    object Successful : GalleryViewerLoadState()

    data class Failed(val exception: Exception) : GalleryViewerLoadState()
}
