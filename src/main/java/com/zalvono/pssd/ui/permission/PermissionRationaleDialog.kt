/*
 * Shows the helper's image dialog while isDialogShown is true. Cancel hides it by clearing that
 * flag, while continue only calls helper.onContinueClick and leaves the flag to the helper.
 */
package com.zalvono.pssd.ui.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.common.ImageDialog

@Composable
fun PermissionRationaleDialog(helper: PermissionRationaleHelper) {
    if (helper.isDialogShown.value) {
        ImageDialog(
            painter = painterResource(helper.illustrationResId),
            title = stringResource(helper.titleResId),
            message = stringResource(helper.descResId),
            positiveButtonText = stringResource(R.string.btn_continue),
            onCancelButtonClick = { helper.isDialogShown.value = false },
            onPositiveButtonClick = { helper.onContinueClick() },
        )
    }
}
