/*
 * Suspends until the given bottom sheet has finished hiding.
 */
package com.zalvono.pssd.ui.homemain

import androidx.compose.material.ModalBottomSheetState

internal suspend fun hideYearMonthFolderGuideSheet(state: ModalBottomSheetState) {
    state.hide()
}
