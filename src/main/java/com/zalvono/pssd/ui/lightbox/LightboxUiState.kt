/*
 * Holds what the lightbox screen renders: its page items, the starting page, whether the
 * merge-photo bubble shows, and an optional snackbar. Each item is a sealed state, so a video
 * moves from preview through cache loading or downloading to playable or failed, and getItemPhoto
 * reads any page's BeePhoto.
 */
package com.zalvono.pssd.ui.lightbox

import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.base.SnackbarState

data class LightboxUiState(
    val items: List<Item>,
    val shouldShowMergePhotoBubble: Boolean,
    val initialPage: Int,
    val snackbarState: SnackbarState?,
) {
    sealed class Item(open val photo: BeePhoto) {
        sealed class Photo(photo: BeePhoto) : Item(photo) {
            data class Preview(override val photo: BeePhoto) : Photo(photo)
            data class Viewable(
                override val photo: BeePhoto,
                val shouldOpenWithThirdPartyApp: Boolean,
            ) : Photo(photo)
        }

        sealed class Video(photo: BeePhoto) : Item(photo) {
            data class Preview(override val photo: BeePhoto) : Video(photo)
            /**
             * States before a video file URI exists; Downloading reports progress as a Float.
             */
            sealed class LoadCache(photo: BeePhoto) : Video(photo) {
                data class Loading(override val photo: BeePhoto) : LoadCache(photo)
                data class Downloading(override val photo: BeePhoto, val progress: Float) : LoadCache(photo)
                data class Failed(override val photo: BeePhoto, val exception: Exception) : LoadCache(photo)
            }
            /**
             * Both playback states keep the file URI, so a playback failure still knows which file
             * failed.
             */
            sealed class PlayVideo(photo: BeePhoto, open val videoFileUri: String) : Video(photo) {
                data class Playable(override val photo: BeePhoto, override val videoFileUri: String) : PlayVideo(photo, videoFileUri)
                data class Failed(override val photo: BeePhoto, override val videoFileUri: String, val exception: Exception) : PlayVideo(photo, videoFileUri)
            }
        }

        // A live photo is represented by its still image's photo.
        data class LivePhoto(val image: Photo, val video: Video) : Item(image.photo)
    }

    /**
     * Throws IndexOutOfBoundsException when index is outside items; a live photo yields its still
     * image's photo.
     */
    fun getItemPhoto(index: Int): BeePhoto {
        return when (val item = items[index]) {
            is Item.Photo -> item.photo
            is Item.Video -> item.photo
            is Item.LivePhoto -> item.photo
        }
    }
}
