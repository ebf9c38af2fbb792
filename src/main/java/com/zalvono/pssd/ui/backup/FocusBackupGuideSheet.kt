/*
 * Shows the prompt to speed up photo backup as a bottom sheet with confirm, cancel and a
 * don't-show-again option. One overload wraps the content in a sheet bound to the given state, and
 * the other lays out the content alone.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.common.BeeDriveBottomSheet
import com.zalvono.pssd.ui.common.BeeDriveBottomSheetContent

@Composable
fun FocusBackupGuideSheet(
    sheetState: ModalBottomSheetState,
    onCloseBottomDrawerClick: () -> Unit,
    onLaunchSpeedUpCallback: (Boolean) -> Unit
) {
    BeeDriveBottomSheet(sheetState) {
        FocusBackupGuideSheet(
            onCloseBottomDrawerClick,
            onLaunchSpeedUpCallback
        )
    }
}

@Composable
fun FocusBackupGuideSheet(
    onCloseBottomDrawerClick: () -> Unit,
    onLaunchSpeedUpCallback: (Boolean) -> Unit,
) {
    // Confirming closes the sheet before it hands the Boolean supplied by the content to the
    // speed-up callback. Cancelling only closes the sheet.
    BeeDriveBottomSheetContent(
        title = stringResource(id = R.string.speed_up_photo_backup),
        message = stringResource(id = R.string.speed_up_photo_backup_description),
        positiveButtonText = stringResource(id = R.string.speed_up_now),
        negativeButtonText = stringResource(id = R.string.str_cancel),
        showDontShowAgain = true,
        onPositiveButtonClick = {
            onCloseBottomDrawerClick()
            onLaunchSpeedUpCallback(it)
        },
        onNegativeButtonClick = onCloseBottomDrawerClick
    )
}
