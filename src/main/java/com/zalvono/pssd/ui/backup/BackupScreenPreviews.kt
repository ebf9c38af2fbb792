/*
 * Jetpack Compose previews that render backup UI components with fixed sample arguments and empty
 * callbacks, so nothing they do reaches real state. Every preview first reads LocalContext and
 * passes it to initFont, and then composes its component. All of them wrap the component in
 * DemoBoard except the permission-notice preview. That preview instead builds a
 * PermissionNoticeDialogHelper, calls showPermissionNoticeDialog on it and then hands it to
 * PermissionNoticeDialog. No state is shared between previews, and all sample data comes from
 * literals or from FilesFake and UserInfoFake.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalvono.beedrive.demoboard.DemoBoard
import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.lib.backup.BackupState
import com.zalvono.pssd.util.PermissionUtil

@Preview
@Composable
fun BackupTextButtonPreview() {
    val context = LocalContext.current
    // initFont receives the context before DemoBoard is composed, and it runs again on every
    // recomposition of this preview.
    initFont(context)
    DemoBoard {
        // The label is a literal string rather than a string resource, so it does not change with
        // locale.
        BackupTextButton(icon = R.drawable.ic_icon_task_error, text = "4 interrupted")
    }
}

@Preview
@Composable
fun UploadSuspendSectionPreview() {
    val context = LocalContext.current
    initFont(context)
    DemoBoard {
        // Passes the LowBattery suspend state with a 250.dp minimum width, and the trailing lambda
        // is an empty callback.
        UploadSuspendSection(BackupState.UploadSuspendState.LowBattery, widthMin = 250.dp) {}
    }
}

@Preview
@Composable
fun PermissionNoticeDialogPreview() {
    val context = LocalContext.current
    initFont(context)
    PermissionNoticeDialogHelper(
        permissions = PermissionUtil.cameraPermissions,
        titleTextResId = R.string.permission_request,
        descTextResId = R.string.permission_request_backup_description,
        onDismiss = {}
    )
        .apply {
            // apply returns the same helper it was called on, so the instance that had
            // showPermissionNoticeDialog called on it is the one let passes to
            // PermissionNoticeDialog.
            showPermissionNoticeDialog()
        }
        .let { helper ->
            PermissionNoticeDialog(helper)
        }
}

@Preview
@Composable
fun FocusBackupButtonPreview() {
    val context = LocalContext.current
    initFont(context)
    DemoBoard {
        FocusBackupButton(
            isBackupUserEnable = true
        ) {}
    }
}

@Preview
@Composable
fun FocusBackupGuideSheetPreview() {
    val context = LocalContext.current
    initFont(context)
    DemoBoard {
        // The sheet state is supplied through a lambda returning PreviewModalBottomSheetState, and
        // the sheet height comes from the fixed 600 pixel value rather than a measured screen.
        FocusBackupGuideSheet(
            screenHeightPx = 600,
            lightingState = BackupState.LightingState.TooBright,
            onDismiss = {},
            getSheetState = { PreviewModalBottomSheetState },
            hasVGA = true,
        )
    }
}

@Preview
@Composable
fun FreeUpSpaceButtonPreview() {
    val context = LocalContext.current
    initFont(context)
    DemoBoard {
        FreeUpSpaceButton(
            showNewTag = true,
            onClearClick = {},
        )
    }
}

@Preview
@Composable
fun FreeUpSpaceSectionPreview() {
    val context = LocalContext.current
    initFont(context)
    DemoBoard {
        FreeUpSpaceSection(
            onBackupNowClick = {},
            onCheckClick = {},
        )
    }
}

@Preview
@Composable
fun SkippedFilesSectionPreview() {
    val context = LocalContext.current
    initFont(context)
    DemoBoard {
        // Uses a count of zero, so it shows the section as it looks with no skipped files.
        SkippedFilesSection(
            count = 0,
            onClick = {}
        )
    }
}

@Preview
@Composable
fun BackupSkippedFilesScreenPreview() {
    val context = LocalContext.current
    initFont(context)
    DemoBoard {
        // Lists FilesFake.FilesList sorted by name with the flag set to true, with no filter, no
        // selection mode and an empty selection map. rememberLazyListState keeps the scroll
        // position across recompositions of this preview.
        BackupSkippedFilesScreen(
            rememberLazyListState(),
            files = FilesFake.FilesList,
            sortBy = BackupSkippedSort(BackupSkippedSort.PropertyType.Name, true),
            filter = setOf(),
            skippedListModifier = Modifier,
            currentUserInfo = UserInfoFake.getUserInfo(),
            onSortClick = {},
            onAddFilterClick = {},
            onSelectionClick = {},
            onBackClick = {},
            onCheckServerFileInfoClick = {},
            onCopyPathClick = {},
            onDownload = {},
            onFilterClick = {},
            onFilterClose = {},
            onApplyFilterClick = {},
            onSelectModeClick = {},
            isInSelectionMode = false,
            onSelect = {},
            selectedFiles = mapOf(),
            isAllSelected = false,
            onPrivateVaultFileClick = {},
            onCheckServerFileInfoDialogClose = {},
            onDownloadingDialogDismiss = {},
            error = ApiResult.UnknownException,
            requestCode = 0,
            onDownloadFailedDialogDismiss = {},
            onPrivateVaultFileClickWorngDialogDismiss = {},
            downloadingItem = null,
            clipboardLabel = "",
            onClipboardLabelChange = {},
            isBlurEnabled = false,
            onSelectAllClick = {},
            onDeleteClick = {},
            onCheckOnNasClick = {},
        )
    }
}
