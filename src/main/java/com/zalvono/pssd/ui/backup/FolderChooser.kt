/*
 * Gives the backup settings two row-and-dialog pairs, one for the remote backup folder and one for
 * the phone source folders. Each row shows the current choice from its handler and calls
 * showDialog on tap. Each dialog composes only while the handler's openStatus is true and closes
 * by setting it back to false. Picks are written to the handler at once, so the positive button
 * and dismiss both just close.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.common.BeeDriveDialogState
import com.zalvono.pssd.ui.common.RadioTitleSubTitleBlock
import com.zalvono.pssd.ui.common.RadioTitleSubTitleCustomerBlock
import com.zalvono.pssd.ui.common.RecoverableSwitchBlock
import com.zalvono.pssd.ui.common.SelectItemDialog
import com.zalvono.pssd.ui.common.TitleSubTitleBlock
import com.zalvono.syphotobackup.core.BackupSettings

/**
 * Row showing the remote backup folder; a tap opens [RemoteFolderChooserDialog].
 */
@Composable
fun RemoteFolderChooserRow(handler: RemoteFolderChooserHandler, enabled: Boolean) {
    Box(Modifier.padding(horizontal = 16.dp)) {
        TitleSubTitleBlock(
            title = stringResource(R.string.remote_backup_folder_title),
            subTitle = handler.currentRemoteBackupPathDisplayText,
            enabled = enabled,
            onClick = { handler.showDialog() },
        )
    }
}

/**
 * Default folder or a custom one (the custom choice opens the folder browser through the
 * handler), plus the year/month auto-organize switch where the drive supports it.
 */
@Composable
fun RemoteFolderChooserDialog(handler: RemoteFolderChooserHandler) {
    // Remembered so recomposition keeps one flow and does not restart collection. Placed before
    // the early return, it keeps collecting while the dialog is closed, and starts false so the
    // switch stays hidden until the flow emits.
    val showAutoOrganize = remember { handler.shouldShowAutoOrganizeFolder() }.collectAsState(initial = false)
    if (!handler.openStatus.value) return

    val close = { handler.openStatus.value = false }
    val isDefault = handler.checkRemotePathIsDefaultPath()
    // Remembered after the early return, so it is dropped when the dialog closes and read fresh
    // from the handler each time it opens; the switch edits this local copy while onCheckedChange
    // writes the handler.
    val autoOrganize = remember { mutableStateOf(handler.autoOrganizeYearMonthFolder) }
    val defaultTitle = stringResource(R.string.backup_default_folder)
    val autoOrganizeText = stringResource(R.string.auto_organized_folder)

    SelectItemDialog(
        dialogState = BeeDriveDialogState(show = true, title = stringResource(R.string.remote_backup_folder_title)),
        content = {
            item {
                RadioTitleSubTitleBlock(
                    title = defaultTitle,
                    subTitle = handler.defaultRemoteBackupPathDisplayText,
                    checked = isDefault,
                    onClick = {
                        handler.chooseRemoteBackupDefaultFolder()
                        close()
                    },
                )
            }
            item {
                // The path shows only while a custom folder is in use. Here the dialog is closed
                // before chooseRemoteBackupFolder runs, the reverse of the default row.
                RadioTitleSubTitleCustomerBlock(
                    subTitle = if (isDefault) "" else handler.currentRemoteBackupPathDisplayText,
                    checked = !isDefault,
                    onClick = {
                        close()
                        handler.chooseRemoteBackupFolder()
                    },
                )
            }
            if (showAutoOrganize.value) {
                item {
                    // Shown only once shouldShowAutoOrganizeFolder has emitted true; each toggle
                    // writes through to the handler at once, with no confirm step.
                    RecoverableSwitchBlock(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        text = autoOrganizeText,
                        switchState = autoOrganize,
                        onCheckedChange = { handler.autoOrganizeYearMonthFolder = it },
                    )
                }
            }
        },
        onPositiveClick = close,
        onDismiss = close,
    )
}

/**
 * Row showing the phone folders that are backed up; a tap opens [LocalFolderChooserDialog].
 */
@Composable
fun LocalFolderChooserRow(handler: LocalFolderChooserHandler, enabled: Boolean) {
    Box(Modifier.padding(horizontal = 16.dp)) {
        // The subtitle names the DCIM or ALL mode, otherwise it shows the stored folder path text.
        TitleSubTitleBlock(
            title = stringResource(R.string.backup_source_folder),
            subTitle = localBackupSourceText(handler.getCurrentMobileBackupMode(), handler.getCurrentMobileBackupFoldersPath().value),
            enabled = enabled,
            onClick = { handler.showDialog() },
        )
    }
}

/**
 * Camera folder, all folders, or selected folders. Choosing "selected folders" closes the dialog
 * and calls [onDismissed], where the caller opens the folder picker (after its permission check).
 */
@Composable
fun LocalFolderChooserDialog(handler: LocalFolderChooserHandler, onDismissed: () -> Unit) {
    val isToShow = handler.isToShow()
    // Both the open flag and isToShow must be true; either one false hides the dialog without
    // resetting the other.
    if (!handler.openStatus.value || !isToShow.value) return

    val close = { handler.openStatus.value = false }
    val mode = handler.getCurrentMobileBackupMode()
    val dcimText = stringResource(R.string.pb_source_dcim)
    val allText = stringResource(R.string.pb_source_all)
    val customText = stringResource(R.string.pb_source_custom)

    SelectItemDialog(
        dialogState = BeeDriveDialogState(show = true, title = stringResource(R.string.backup_source_folder)),
        content = {
            item {
                // Each radio's checked state comes from the mode read once per composition; the
                // first two rows write their mode to the handler, then close.
                RadioTitleSubTitleBlock(title = dcimText, subTitle = "", checked = mode == BackupSettings.BackupSourceMode.DCIM) {
                    handler.chooseLocalBackupDefaultFolder()
                    close()
                }
            }
            item {
                RadioTitleSubTitleBlock(title = allText, subTitle = "", checked = mode == BackupSettings.BackupSourceMode.ALL) {
                    handler.chooseLocalBackupAllFolder()
                    close()
                }
            }
            item {
                // The handler is not told here: choosing the custom mode is left to the caller's
                // onDismissed.
                RadioTitleSubTitleBlock(title = customText, subTitle = "", checked = mode == BackupSettings.BackupSourceMode.CUSTOM) {
                    close()
                    onDismissed()
                }
            }
        },
        onPositiveClick = close,
        onDismiss = close,
    )
}

/**
 * The view models keep "DCIM" / "ALL" or the chosen folder paths; the first two are shown by name.
 */
@Composable
private fun localBackupSourceText(mode: BackupSettings.BackupSourceMode, path: String): String = when (mode) {
    // Any mode besides DCIM and ALL, CUSTOM included, shows the raw path as given.
    BackupSettings.BackupSourceMode.DCIM -> stringResource(R.string.pb_source_dcim)
    BackupSettings.BackupSourceMode.ALL -> stringResource(R.string.pb_source_all)
    else -> path
}
