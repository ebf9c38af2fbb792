package com.zalvono.pssd.datasource.glide.bee_photo

import com.zalvono.pssd.model.BeePhoto

abstract class BaseBeePhotoImageModel(private val photo: BeePhoto) {

    // Unwraps merged and live photos to the still image that is displayed.
    fun getBeePhoto(): BeePhoto {
        return when (photo) {
            is BeePhoto.MergePhoto -> photo.compatible
            is BeePhoto.LivePhoto -> {
                // Only one level is unwrapped: a live photo wrapping a merged photo resolves to
                // that photo's compatible image.
                when (val image = photo.image) {
                    is BeePhoto.MergePhoto -> image.compatible
                    else -> image
                }
            }
            else -> photo
        }
    }
}
