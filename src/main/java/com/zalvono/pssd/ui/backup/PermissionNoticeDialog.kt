/*
 * Shows a permission notice dialog whose visibility, title, message and button layout all come
 * from state held in a PermissionNoticeDialogHelper. The extension function picks which text to
 * show and opens the dialog through the helper, and the composable reads the same helper state to
 * draw it. When the setting flag is on, the confirm button opens settings and OK becomes the
 * dismiss button. When it is off, OK is the only button.
 */
package com.zalvono.pssd.ui.backup

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.common.BeeDriveDialogState
import com.zalvono.pssd.ui.common.BeeDriveMessageDialog
import com.zalvono.pssd.util.PermissionUtil

/**
 * Uses the limited-photo-access title and description only when the app has limited photo access.
 * Otherwise it calls the form that passes no resource ids.
 */
internal fun PermissionNoticeDialogHelper.showPhotoPermissionNoticeDialog(context: Context, hasSetting: Boolean = true) {
    if (PermissionUtil.hasOnlyLimitedPhotoAccess(context)) {
        showPermissionNoticeDialog(hasSetting, R.string.limited_photo_access_dialog_title, R.string.limited_photo_access_dialog_desc)
    } else {
        showPermissionNoticeDialog(hasSetting)
    }
}

@Composable
fun PermissionNoticeDialog(helper: PermissionNoticeDialogHelper) {
    if (helper.showPermissionNoticeDialog.value) {
        val dialogState = BeeDriveDialogState(
            show = helper.showPermissionNoticeDialog.value,
            title = stringResource(helper.currentTitleResId.intValue),
            message = stringResource(helper.currentDescResId.intValue),
        )

        // The settings action hides the dialog before calling onClickSettings, so the dialog does
        // not stay open when the user comes back from settings.
        val settingButtonState = Pair<String, () -> Unit>(
            first = stringResource(R.string.settings),
            second = {
                helper.showPermissionNoticeDialog.value = false
                helper.onClickSettings()
            },
        )
        val okButtonState = Pair<String, () -> Unit>(
            first = stringResource(R.string.common_ok),
            second = {
                helper.showPermissionNoticeDialog.value = false
            },
        )
        // A null label leaves the dialog with no dismiss button. The remembered no-op lambda stays
        // the same instance across recompositions.
        val emptyButtonState = Pair<String?, () -> Unit>(
            first = null,
            second = remember { {} },
        )

        // All four button arguments depend on the one hasSetting flag, so the two button layouts
        // cannot get mixed.
        BeeDriveMessageDialog(
            dialogState = dialogState,
            confirmBtnText = if (helper.showPermissionNoticeDialogHasSetting.value) settingButtonState.first else okButtonState.first,
            onConfirmClick = if (helper.showPermissionNoticeDialogHasSetting.value) settingButtonState.second else okButtonState.second,
            dismissBtnText = if (helper.showPermissionNoticeDialogHasSetting.value) okButtonState.first else emptyButtonState.first,
            onDismissClick = if (helper.showPermissionNoticeDialogHasSetting.value) okButtonState.second else emptyButtonState.second,
        )
    }
}
