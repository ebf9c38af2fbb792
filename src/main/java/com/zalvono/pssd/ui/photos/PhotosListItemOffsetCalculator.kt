/*
 * Computes a top-left offset for each list item and the total content height in one pass over the
 * items in the constructor. Single Photo items fill rows of spanCount cells from left to right.
 * Photos rows and Group headers each take a full row, and an open partial photo row is closed
 * before them. Results are fixed after construction.
 */
package com.zalvono.pssd.ui.photos

import androidx.compose.ui.geometry.Offset
import com.zalvono.pssd.ui.common.ItemOffsetCalculator

class PhotosListItemOffsetCalculator(
    items: List<PhotosUiState.Item>,
    spanCount: Int,
    groupItemHeight: Float,
    photosItemHeight: Float,
    footerItemHeight: Float,
    arrangementSpace: Float,
): ItemOffsetCalculator {

    private val _itemOffsets = ArrayList<Offset>()
    /**
     * A read-only view of _itemOffsets in item order. Footer items add no entry, so its size can
     * be smaller than count.
     */
    override val itemOffsets: List<Offset> = _itemOffsets

    private val spanCount: Int
    private val arrangementSpace: Float
    private val groupItemHeight: Float
    private val photosItemHeight: Float
    private val footerItemHeight: Float
    override val count: Int

    private var photosItemRowCount: Int = 0
    private var groupItemCount: Int = 0
    private var photosItemCountInRow: Int = 0
    private var offsetX = 0.0f
    private var offsetY = 0.0f

    init {
        this.spanCount = spanCount
        this.groupItemHeight = groupItemHeight
        this.photosItemHeight = photosItemHeight
        this.footerItemHeight = footerItemHeight
        this.arrangementSpace = arrangementSpace

        this.count = items.size

        items.forEachIndexed { _, item ->
            when (item) {
                is PhotosUiState.Item.Photo -> {
                    _itemOffsets.add(Offset(x = offsetX, y = offsetY))
                    photosItemCountInRow++
                    if (photosItemCountInRow == spanCount) {
                        finalizeLastPhotosItemRow()
                    } else {
                        // The next cell starts one photosItemHeight plus spacing to the right.
                        // With height 100 and spacing 4, cells sit at x 0, 104 and 208.
                        offsetX += arrangementSpace + photosItemHeight
                    }
                }
                is PhotosUiState.Item.Photos -> {
                    if (photosItemCountInRow > 0) {
                        finalizeLastPhotosItemRow()
                    }
                    _itemOffsets.add(Offset(x = offsetX, y = offsetY))
                    // A Photos item fills exactly one photo row, so that row is closed right after
                    // its offset is recorded.
                    finalizeLastPhotosItemRow()
                }
                is PhotosUiState.Item.Group -> {
                    if (photosItemCountInRow > 0) {
                        finalizeLastPhotosItemRow()
                    }
                    _itemOffsets.add(Offset(x = offsetX, y = offsetY))
                    groupItemCount++
                    finalizeLastGroupItemRow()
                }
                is PhotosUiState.Item.Footer -> {
                    if (photosItemCountInRow > 0) {
                        finalizeLastPhotosItemRow()
                    }
                    // Nothing to do.
                }
            }
        }
        if (photosItemCountInRow > 0) {
            finalizeLastPhotosItemRow()
        }
        // Spacing is added after every row, so the last one is removed. Two photo rows of 100 with
        // spacing 4 give 208 - 4 = 204.
        offsetY -= arrangementSpace
    }

    override val contentSize: Float get() = offsetY

    private fun finalizeLastPhotosItemRow() {
        photosItemRowCount++
        photosItemCountInRow = 0
        offsetX = 0f
        offsetY += arrangementSpace + photosItemHeight
    }

    private fun finalizeLastGroupItemRow() {
        offsetX = 0f
        offsetY += arrangementSpace + groupItemHeight
    }
}
