/*
 * Hides the sheet, then enables year-month auto-organizing on the view model once the hide
 * returns.
 */
package com.zalvono.pssd.ui.homemain

import androidx.compose.material.ModalBottomSheetState

internal suspend fun hideYearMonthFolderGuideSheetAndEnableAutoOrganize(
    state: ModalBottomSheetState,
    homeMainViewModel: HomeMainViewModel
) {
    state.hide()
    homeMainViewModel.enableAutoOrganizeYearMonthFolder()
}
