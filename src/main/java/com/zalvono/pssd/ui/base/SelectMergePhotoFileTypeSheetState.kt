/*
 * Bundles the sheet's content state, the Material bottom sheet state and a callback that replaces
 * that content. show passes the new content through the callback before animating the sheet open,
 * so the sheet opens with the new selection. hide only closes it.
 */
package com.zalvono.pssd.ui.base

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import com.zalvono.pssd.ui.common.SelectMergePhotoFileTypeState

data class SelectMergePhotoFileTypeSheetState @OptIn(ExperimentalMaterialApi::class) constructor(
    val selectMergePhotoFileTypeState: SelectMergePhotoFileTypeState,
    val sheetState: ModalBottomSheetState,
    val onUpdateSelectMergePhotoFileTypeState: (SelectMergePhotoFileTypeState) -> Unit
) {
    @OptIn(ExperimentalMaterialApi::class)
    suspend fun show(selectMergePhotoFileTypeState: SelectMergePhotoFileTypeState) {
        onUpdateSelectMergePhotoFileTypeState(selectMergePhotoFileTypeState)
        sheetState.show()
    }

    @OptIn(ExperimentalMaterialApi::class)
    suspend fun hide() {
        sheetState.hide()
    }
}
