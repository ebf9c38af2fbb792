/*
 * Flattens a time-ordered photo list into grid items: a Group header each time the time group
 * changes, Photos rows of at most spanCount photos that never cross a group boundary, and a
 * closing Footer. Each Group's selectionRange starts as its own photo index and is widened to the
 * group's last photo index when the next group starts or the list ends. listIndex counts headers
 * and photos together, so each header shifts later photos by one.
 */
package com.zalvono.pssd.ui.photos

import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.getGroup
import com.zalvono.pssd.model.getLabel

class PhotosUiStateItemHelper {
    /**
     * Example with spanCount 3 and groups A,A,A,A,B gives Group A (0..3), Photos [0,1,2], Photos
     * [3], Group B (4..4), Photos [4], Footer. An empty photoList yields only a Footer.
     */
    fun createListItems(spanCount: Int, timeUnit: PhotosTimeUnit, photoList: List<BeePhoto>): List<PhotosUiState.Item> {
        val itemList = ArrayList<PhotosUiState.Item>()
        var photoItemList = ArrayList<PhotosUiState.Item.Photo>()
        var lastLabel = ""
        var lastGroupLabel = ""
        var lastGroupItemIndex = 0
        var groupIndex = 0
        photoList.forEachIndexed { index, beePhoto ->
            val groupLabel = beePhoto.getGroup(timeUnit)
            val label = beePhoto.getLabel(timeUnit)
            // The current row is closed before this photo is added, either because the row is full
            // or because this photo opens a new group. The row is labelled with its last photo's
            // label.
            if ((groupLabel != lastGroupLabel && photoItemList.isNotEmpty()) || photoItemList.size == spanCount) {
                itemList.add(PhotosUiState.Item.Photos(lastLabel, photoItemList))
                photoItemList = ArrayList<PhotosUiState.Item.Photo>()
            }

            if (groupLabel != lastGroupLabel) {
                // This ends the previous group's range at the photo just before this one. For the
                // first group the item list is still empty, so updateGroupSelection finds no Group
                // and returns.
                updateGroupSelection(itemList, lastGroupItemIndex, index - 1)
                itemList.add(
                    PhotosUiState.Item.Group(
                        scrollbarLabel = label,
                        title = groupLabel,
                        selectionRange = (index..index),
                        listIndex = groupIndex
                    )
                )
                lastGroupItemIndex = itemList.lastIndex
                lastGroupLabel = groupLabel
                groupIndex += 1
            }
            photoItemList.add(
                PhotosUiState.Item.Photo(
                    scrollbarLabel = label,
                    photo = beePhoto,
                    photoIndex = index,
                    listIndex = groupIndex
                )
            )
            groupIndex += 1
            if (index == photoList.size - 1) {
                updateGroupSelection(itemList, lastGroupItemIndex, index)
            }
            lastLabel = label
        }
        if (photoItemList.size > 0) {
            itemList.add(PhotosUiState.Item.Photos(lastLabel, photoItemList))
        }

        itemList.add(PhotosUiState.Item.Footer(lastLabel))
        return itemList
    }

    private fun updateGroupSelection(
        groupList: ArrayList<PhotosUiState.Item>,
        groupItemIndex: Int,
        lastSelectionIndex: Int,
    ) {
        val groupItem = groupList.getOrNull(groupItemIndex) as? PhotosUiState.Item.Group ?: return
        groupList[groupItemIndex] = groupItem.copy(selectionRange = (groupItem.selectionRange.first..lastSelectionIndex))
    }
}
