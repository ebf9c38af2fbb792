/*
 * Computes the overflow badge for a home thumbnail strip: how many items lie beyond the first four
 * shown, counting merged and live photos by the items they represent, and formats that count as a
 * label.
 */
package com.zalvono.pssd.ui.homemain

import com.zalvono.pssd.model.BeePhoto

object HomeThumbnailUtils {

    fun getInvisibleThumbnailCountString(thumbnailSize: Int): String {
        // Caps the label: 5 gives "+5", 120 gives "99+".
        return if (thumbnailSize >= 99) {
            "99+"
        } else {
            "+$thumbnailSize"
        }
    }

    fun getInvisibleThumbnailCount(displayList: List<BeePhoto>, totalItemSize: Int): Int {
        var mergeCount = 0
        // Only the first four entries are counted; shorter lists use all of them.
        displayList.subList(0, kotlin.math.min(4, displayList.size))
            .forEach {
                val photoMergeCount = getPhotoMergedCount(it)
                mergeCount += photoMergeCount
            }
        // Example: 10 items with Photo, MergePhoto and LivePhoto over Photo shown gives 10 - (1 +
        // 2 + 2) = 5.
        return totalItemSize - mergeCount
    }

    private fun getPhotoMergedCount(beePhoto: BeePhoto): Int {
        return when (beePhoto) {
            is BeePhoto.LivePhoto -> {
                // A live photo counts one more than its image would alone.
                when (beePhoto.image) {
                    is BeePhoto.Photo -> 2
                    is BeePhoto.MergePhoto -> 3
                    else -> throw IllegalArgumentException("LivePhoto should not appear within LivePhoto, image: ${beePhoto.image}")
                }
            }
            is BeePhoto.MergePhoto -> 2
            is BeePhoto.Photo -> 1
        }
    }
}
