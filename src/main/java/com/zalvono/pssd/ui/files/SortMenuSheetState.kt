/*
 * Models the sort bottom sheet as dismissed or shown. Both variants carry the Material sheet
 * state, and only Shown carries the sorting rule to display.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.material.ModalBottomSheetState
import com.zalvono.pssd.model.SortingRule

sealed interface SortMenuSheetState {
    val bottomSheetState: ModalBottomSheetState

    data class Dismissed(
        override val bottomSheetState: ModalBottomSheetState,
    ) : SortMenuSheetState

    data class Shown(
        override val bottomSheetState: ModalBottomSheetState,
        val sortingRule: SortingRule,
    ) : SortMenuSheetState
}
