/*
 * Derives per-item selection flags and the selection-mode button state from a SelectionState.
 * createSelectedList returns flags in item order: one for each Photo or Group, one for each inner
 * photo of a Photos row, and false for any other item. createSelectionModeState takes that list
 * and sets the share, download and info buttons from the number of selected photos.
 */
package com.zalvono.pssd.ui.photos

import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.common.selection.SelectionState
import com.zalvono.pssd.ui.files.SelectionModeState

class PhotosSelectionModeHelper {

    fun createSelectedList(
        selectionState: SelectionState<BeePhoto>,
        items: List<PhotosUiState.Item>
    ): List<Boolean> {
        val list = mutableListOf<Boolean>()
        items.forEach { photoItem ->
            when (photoItem) {
                is PhotosUiState.Item.Photo -> list.add(selectionState.isSelected(photoItem.photoIndex))
                is PhotosUiState.Item.Group -> {
                    // A group counts as selected only if every photo in its range is selected.
                    var check = true
                    // The labelled run stops the loop at the first unselected photo. An empty
                    // range leaves check true.
                    run breaking@{
                        val start = photoItem.selectionRange.first
                        val end = photoItem.selectionRange.last
                        (start..end).forEach {
                            if (!selectionState.isSelected(it)) {
                                check = false
                                return@breaking
                            }
                        }
                    }
                    list.add(check)
                }
                is PhotosUiState.Item.Photos -> {
                    photoItem.items.forEach { item ->
                        list.add(selectionState.isSelected(item.photoIndex))
                    }
                }
                else -> list.add(false)
            }
        }
        return list
    }

    fun createSelectionModeState(
        selectionState: SelectionState<BeePhoto>,
        isSelectedList: List<Boolean> = emptyList(),
    ): SelectionModeState<BeePhoto> {
        // Share and download need at least one selected photo, while info needs exactly one. Three
        // selected photos enable share and download but not info.
        val whole = selectionState.selectedList.isNotEmpty()
        val onlyOneSelectedItem = selectionState.selectedList.size == 1
        return SelectionModeState(
            isEnable = selectionState.isSelectionMode,
            isShareButtonEnable = whole,
            isInfoButtonEnable = onlyOneSelectedItem,
            isDownloadButtonEnable = whole,
            selectedList = selectionState.selectedList,
            isSelectedList = isSelectedList,
        )
    }
}
