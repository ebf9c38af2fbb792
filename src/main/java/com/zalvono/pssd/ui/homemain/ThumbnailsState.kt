/*
 * Wraps bee photos as a List by delegation, adding a hidden-thumbnail count and shadow flag.
 */
package com.zalvono.pssd.ui.homemain

import com.zalvono.pssd.model.BeePhoto

data class ThumbnailsState(
    private val beePhotoList: List<BeePhoto>,
    val invisibleThumbnailCount: Int,
    val isInvisibleThumbnailShadowVisible: Boolean,
) : List<BeePhoto> by beePhotoList
