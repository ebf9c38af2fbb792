package com.zalvono.pssd.ui.common

/**
 * Private, so usable only inside this file. Failed keeps the causing exception.
 */
private sealed class GalleryViewerLoadState {
    object Init : GalleryViewerLoadState()

    object Loading : GalleryViewerLoadState()

    object Successful : GalleryViewerLoadState()

    data class Failed(val exception: Exception) : GalleryViewerLoadState()
}
