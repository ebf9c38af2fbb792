/*
 * Shows a bottom sheet with a title, a message and enable and cancel buttons, all taken from
 * string resources. The public overload binds the caller's sheet state to BeeDriveBottomSheet and
 * puts the internal overload inside it. That overload fills BeeDriveBottomSheetContent and passes
 * both button clicks back to the caller's callbacks.
 */
package com.zalvono.pssd.ui.guide

import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zalvono.pssd.R
import com.zalvono.pssd.ui.common.BeeDriveBottomSheet
import com.zalvono.pssd.ui.common.BeeDriveBottomSheetContent

@Composable
fun YearMonthFolderGuideSheet(
    sheetState: ModalBottomSheetState,
    onEnableClicked: () -> Unit,
    onCancelClicked: () -> Unit,
) {
    BeeDriveBottomSheet(sheetState) {
        // This resolves to the internal overload because its arguments have no sheet state, so it
        // does not recurse.
        YearMonthFolderGuideSheet(
            onEnableClicked = onEnableClicked,
            onCancelClicked = onCancelClicked,
        )
    }
}

@Composable
internal fun YearMonthFolderGuideSheet(
    onEnableClicked: () -> Unit,
    onCancelClicked: () -> Unit,
) {
    BeeDriveBottomSheetContent(
        title = stringResource(R.string.auto_organized_folder),
        message = stringResource(R.string.auto_organized_folder_description),
        positiveButtonText = stringResource(R.string.common_enable),
        negativeButtonText = stringResource(R.string.common_cancel),
        showDontShowAgain = false,
        onPositiveButtonClick = { onEnableClicked.invoke() },
        onNegativeButtonClick = onCancelClicked,
    )
}
