package com.zalvono.pssd.ui.homemain

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.common.ImageDialog

/**
 * Holds no visibility state: the caller decides when this dialog is composed, and both callbacks
 * are passed straight through unchanged.
 */
@Composable
fun FocusBackupNoticeDialog(onCancelClick: () -> Unit, onGoToClick: () -> Unit) {
    ImageDialog(
        imagePainter = painterResource(id = R.drawable.thumbnail_focused_backup),
        title = stringResource(id = R.string.keep_app_open_title),
        description = stringResource(id = R.string.keep_app_open_description),
        actionText = stringResource(id = R.string.go_to_focused_backup),
        onCancel = onCancelClick,
        onActionClick = onGoToClick
    )
}
