/*
 * Holds whether the user is sharing or downloading, plus a photo list, and returns that list with
 * each merge photo, bare or inside a live photo, swapped for its compatible or original file.
 */
package com.zalvono.pssd.ui.common

import com.zalvono.pssd.model.BeePhoto

class SelectMergePhotoFileTypeState(val action: Action, private val allPhotos: List<BeePhoto>) {
    enum class Action { Share, Download }
    enum class Type { Jpg, Heic }

    fun getNewPhotos(type: Type) = allPhotos.map { photo ->
        val mergePhoto = when (photo) {
            is BeePhoto.MergePhoto -> photo
            is BeePhoto.LivePhoto -> photo.image as? BeePhoto.MergePhoto
            else -> null
        }
        // When no merge photo is found, the list keeps the original element.
        mergePhoto?.run {
            when (type) {
                Type.Jpg -> compatible
                Type.Heic -> original
            }
        } ?: photo
    }

    companion object {
        val Default: SelectMergePhotoFileTypeState = SelectMergePhotoFileTypeState(
            Action.Share,
            emptyList()
        )
    }
}
