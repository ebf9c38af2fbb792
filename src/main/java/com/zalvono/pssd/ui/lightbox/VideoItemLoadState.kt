/*
 * Video load flags: whether it is loading now and whether it has ever become ready.
 */
package com.zalvono.pssd.ui.lightbox

internal data class VideoItemLoadState(
    val isLoading: Boolean,
    val hasReadyFirstTime: Boolean,
)
