/*
 * Precomputes the top-left offset of each row in the files list, stacked vertically at x = 0: a
 * sort header, one row per file, an optional loading-more row, then a footer.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.ui.geometry.Offset
import com.zalvono.pssd.ui.common.ItemOffsetCalculator

class FilesListItemOffsetCalculator(
    private val itemSize: Int,
    itemHeight: Float,
    sortHeaderItemHeight: Float,
    private val isLoadingMore: Boolean,
    loadingMoreItemHeight: Float,
    footerItemHeight: Float,
) : ItemOffsetCalculator {
    private var offsetX: Float = 0f
    private var offsetY: Float = 0f

    private val _itemOffsets = mutableListOf<Offset>()

    override val itemOffsets: List<Offset> = _itemOffsets
        get() = field

    /**
     * Each row's offset is the running height of the rows before it; with a header height of 40,
     * an item height of 60, itemSize 2 and no loading row, the offsets are y = 0, 40, 100, and the
     * footer sits at 160.
     */
    init {
        // add sort header
        _itemOffsets.add(Offset(offsetX, offsetY))
        offsetY += sortHeaderItemHeight
        // add file items
        repeat(itemSize) {
            _itemOffsets.add(Offset(offsetX, offsetY))
            offsetY += itemHeight
        }
        // add loading more
        if (isLoadingMore) {
            _itemOffsets.add(Offset(offsetX, offsetY))
            offsetY += loadingMoreItemHeight
        }
        // add footer
        _itemOffsets.add(Offset(offsetX, offsetY))
        offsetY += footerItemHeight
    }

    override val count: Int
        get() = if (!isLoadingMore) {
            itemSize + 1 + 1 // itemSize + sort header item + footer item
        } else {
            itemSize + 1 + 1 + 1 // itemSize + sort header item + loading more item + footer item
        }
    /**
     * This is the total stacked height after init, including the footer.
     */
    override val contentSize: Float
        get() = offsetY
}
