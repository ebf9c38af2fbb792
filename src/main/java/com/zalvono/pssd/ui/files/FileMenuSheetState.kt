/*
 * Describes the file menu bottom sheet as either shown for one BeeFile or dismissed, with both
 * variants holding the sheet state.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.material.ModalBottomSheetState
import com.zalvono.pssd.model.BeeFile

interface FileMenuSheetState {
    val bottomSheetState: ModalBottomSheetState

    data class Shown(override val bottomSheetState: ModalBottomSheetState, val beeFile: BeeFile) :
        FileMenuSheetState

    data class Dismissed(override val bottomSheetState: ModalBottomSheetState) : FileMenuSheetState
}
