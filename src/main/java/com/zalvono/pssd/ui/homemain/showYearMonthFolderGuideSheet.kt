/*
 * Shows the sheet and, only after show returns, records on the view model that the guide was
 * shown.
 */
package com.zalvono.pssd.ui.homemain

import androidx.compose.material.ModalBottomSheetState

internal suspend fun showYearMonthFolderGuideSheet(
    state: ModalBottomSheetState,
    homeMainViewModel: HomeMainViewModel,
) {
    state.show()
    homeMainViewModel.setYearMonthFolderGuideSheetShown()
}
