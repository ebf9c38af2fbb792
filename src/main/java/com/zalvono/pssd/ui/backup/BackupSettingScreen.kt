/*
 * Draws the backup settings screen from a helper whose handlers hold the pending choices, together
 * with callbacks the caller wires to its logic. The handlers are fetched with remember keyed on
 * the helper, so their state survives recomposition, and each row writes into its handler. The
 * main switch decides whether the rest of the settings are drawn. The dialogs come after the
 * column so they overlay it: the folder choosers, the duplicated-file picker, the two organize
 * prompts fed by StateFlows, and the unsaved-changes check raised by back.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.local.BackupConfig
import com.zalvono.pssd.lib.backup.BackupRule
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.BeeDriveDialogState
import com.zalvono.pssd.ui.common.BeeDriveDialogTextButton
import com.zalvono.pssd.ui.common.BeeDriveMessageDialog
import com.zalvono.pssd.ui.common.BeeTopBar
import com.zalvono.pssd.ui.common.DividerBlock
import com.zalvono.pssd.ui.common.Radio1Block
import com.zalvono.pssd.ui.common.RecoverableSwitchBlock
import com.zalvono.pssd.ui.common.SelectItemDialog
import com.zalvono.pssd.ui.common.TitleBlock
import com.zalvono.pssd.ui.common.TitleSubTitleBlock
import kotlinx.coroutines.flow.StateFlow

/**
 * Backup settings: the on/off switch and, while on, the backup rule, mobile data, videos,
 * duplicated-file policy, remote folder and phone folders. Nothing is saved until "Done"
 * ([onBackupDoneBackClicked]); backing out with unsaved changes asks first.
 */
@Composable
fun BackupSettingScreen(
    uiState: BackupSettingUiState,
    backupSettingInterface: BackupSettingHelper.Main,
    callbacks: BackupSettingCallbacks,
    onCallbackFreeUp: () -> Unit,
    onBackupSettingBackClicked: () -> Unit,
    onBackupDoneBackClicked: () -> Unit,
    onSwitchOnClicked: () -> Unit,
    shouldShowOrganizePhotosDialog: StateFlow<Boolean>,
    shouldShowOrganizePreviousPhotosDialog: StateFlow<Boolean>,
    onOrganizePhotosNoticeDebunked: () -> Unit,
    onOrganizePreviousPhotosDebunked: () -> Unit,
    onOrganizeToggleFlip: () -> Unit,
    onBackupSettingClose: () -> Unit,
) {
    val context = LocalContext.current
    val helper = backupSettingInterface
    // This is not wrapped in remember, so it is read from the helper on every composition.
    // RecoverableSwitchBlock and the visibility check share this one state.
    val enableStatus = helper.getEnableStatus()
    // Keyed on the helper, so a different helper yields fresh handlers, while the same helper
    // keeps them across recompositions.
    val ruleHandler = remember(helper) { helper.getBackupRuleSectionHandler() }
    val videosHandler = remember(helper) { helper.getDoNotBackupVideosRowHandler() }
    val duplicatedHandler = remember(helper) { helper.getDuplicatedFilePolicyChooserHandler() }
    val remoteHandler = remember(helper) { helper.getRemoteFolderChooserHandler() }
    val localHandler = remember(helper) { helper.getLocalFolderChooserHandler() }
    // This holds state whose value decides whether the local folder row is enabled.
    val localChooserAvailable = localHandler.isToShow()
    // Keyed on the uiState flag, so a new value from uiState resets the switch. Until then, the
    // switch can show a local flip.
    val cellularState = remember(uiState.switchUseCellularNetworkOn) { mutableStateOf(uiState.switchUseCellularNetworkOn) }
    // With no key, the handler's value is read only once; later the switch shows this local state,
    // which it updates itself.
    val videosState = remember { mutableStateOf(videosHandler.doNotBackupVideos) }
    val showOrganize by shouldShowOrganizePhotosDialog.collectAsState()
    val showOrganizePrevious by shouldShowOrganizePreviousPhotosDialog.collectAsState()
    val showChangeCheck = remember { mutableStateOf(false) }

    // Back first asks the helper whether there are unsaved changes. If there are, it opens the
    // check dialog; otherwise it leaves at once.
    val onBack = {
        if (helper.shouldShowChangeCheckDialog()) showChangeCheck.value = true else onBackupSettingBackClicked()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(LightMode.C18)
            .systemBarsPadding()
    ) {
        BeeTopBar(title = stringResource(R.string.photo_backup), onBackClick = onBack) {
            // The Done button appears only when the helper allows saving, and it is disabled
            // whenever the progress bar is shown.
            if (helper.shouldShowSaveButton()) {
                BeeDriveDialogTextButton(
                    enabled = !uiState.isProgressBarVisible,
                    text = stringResource(R.string.str_done),
                    onClick = onBackupDoneBackClicked,
                )
            }
        }
        if (uiState.isProgressBarVisible) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = LightMode.C20)
        }
        // weight(1f) gives the scrolling settings the height left below the top bar and the
        // progress indicator.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            RecoverableSwitchBlock(
                modifier = Modifier.padding(horizontal = 16.dp),
                text = stringResource(R.string.photo_backup),
                switchState = enableStatus,
                onCheckedChange = { on -> if (on) onSwitchOnClicked() else helper.closeEnableBtn() },
            )
            // Everything below the main switch is drawn only while backup is on.
            if (enableStatus.value) {
                if (ruleHandler.isToShow) {
                    DividerLine(Modifier.padding(horizontal = 16.dp))
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        Radio1Block(stringResource(R.string.photo_backup_config_all), ruleHandler.backupRule == BackupRule.ALL) {
                            ruleHandler.backupRule = BackupRule.ALL
                        }
                        Radio1Block(stringResource(R.string.photo_backup_config_new), ruleHandler.backupRule == BackupRule.NOW) {
                            ruleHandler.backupRule = BackupRule.NOW
                        }
                        // RESUME is offered only after at least one backup. If the rule is RESUME
                        // before that, no radio button shows as selected.
                        if (ruleHandler.hasBackupAtLeastOnce()) {
                            Radio1Block(stringResource(R.string.backup_rule_resume), ruleHandler.backupRule == BackupRule.RESUME) {
                                ruleHandler.backupRule = BackupRule.RESUME
                            }
                        }
                    }
                }

                DividerBlock(Modifier.padding(horizontal = 16.dp), stringResource(R.string.preferences))
                RecoverableSwitchBlock(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    text = stringResource(R.string.photo_backup_config_use_cellular),
                    switchState = cellularState,
                    onCheckedChange = { callbacks.onUseCellularChangedCallback(it) },
                )
                DividerLine(Modifier.padding(horizontal = 16.dp))
                RecoverableSwitchBlock(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    text = stringResource(R.string.backup_do_not_backup_videos),
                    switchState = videosState,
                    onCheckedChange = { videosHandler.doNotBackupVideos = it },
                )
                DividerLine(Modifier.padding(horizontal = 16.dp))
                Column(Modifier.padding(horizontal = 16.dp)) {
                    TitleSubTitleBlock(
                        title = stringResource(R.string.backup_duplicated_files),
                        subTitle = duplicatedHandler.getDuplicatedPolicyText(context),
                        onClick = { duplicatedHandler.showDialog() },
                    )
                }
                DividerLine(Modifier.padding(horizontal = 16.dp))
                // The remote row is always enabled, while the local row follows
                // localChooserAvailable.
                RemoteFolderChooserRow(remoteHandler, true)
                DividerLine(Modifier.padding(horizontal = 16.dp))
                LocalFolderChooserRow(localHandler, localChooserAvailable.value)
                DividerLine(Modifier.padding(horizontal = 16.dp))
                Column(Modifier.padding(horizontal = 16.dp)) {
                    TitleBlock(title = stringResource(R.string.free_up_space), onClick = onCallbackFreeUp)
                }
            }
        }
    }

    RemoteFolderChooserDialog(remoteHandler)
    // Confirming the local dialog applies the choice through chooseLocalBackupFolder.
    LocalFolderChooserDialog(localHandler) { localHandler.chooseLocalBackupFolder() }

    // Shown while openStatus is true; picking an option, the positive button and dismissing all
    // set it back to false.
    if (duplicatedHandler.openStatus.value) {
        val close = { duplicatedHandler.openStatus.value = false }
        val renameText = stringResource(R.string.duplicated_files_auto_rename)
        val skipText = stringResource(R.string.duplicated_files_skip)
        SelectItemDialog(
            dialogState = BeeDriveDialogState(show = true, title = stringResource(R.string.backup_duplicated_files)),
            content = {
                item {
                    // The skip option is checked exactly when isAutoRename is false, so one of the
                    // two options is always selected.
                    Radio1Block(renameText, duplicatedHandler.isAutoRename) {
                        duplicatedHandler.duplicateFilesClick(BackupConfig.AUTO_RENAME)
                        close()
                    }
                }
                item {
                    Radio1Block(skipText, !duplicatedHandler.isAutoRename) {
                        duplicatedHandler.duplicateFilesClick(BackupConfig.STOP)
                        close()
                    }
                }
            },
            onPositiveClick = close,
            onDismiss = close,
        )
    }

    // Organize dialogs: raised by the view model after "Done" saved a change that turns on
    // year/month folders; either answer then leaves the screen.
    OrganizePhotosDialog(
        BeeDriveDialogState(
            show = showOrganize,
            title = stringResource(R.string.organize_photos_alert_title),
            message = stringResource(R.string.organize_photos_alert_desc),
        ),
        onOKClicked = { onOrganizePhotosNoticeDebunked(); onOrganizeToggleFlip(); onBackupSettingClose() },
        onCancelClicked = { onOrganizePhotosNoticeDebunked(); onBackupSettingClose() },
    )
    // This prompt works like the one above, but it reports through the previous-photos callback.
    OrganizePhotosDialog(
        BeeDriveDialogState(
            show = showOrganizePrevious,
            title = stringResource(R.string.organize_previous_photos_alert_title),
            message = stringResource(R.string.organize_previous_photos_alert_desc),
        ),
        onOKClicked = { onOrganizePreviousPhotosDebunked(); onOrganizeToggleFlip(); onBackupSettingClose() },
        onCancelClicked = { onOrganizePreviousPhotosDebunked(); onBackupSettingClose() },
    )

    // Done here saves through onBackupDoneBackClicked, and Discard leaves through the back
    // callback without saving. Dismissing only hides the dialog, so the user stays on the screen.
    BeeDriveMessageDialog(
        dialogState = BeeDriveDialogState(
            show = showChangeCheck.value,
            title = stringResource(R.string.backup_unsaved_changes_title),
            message = stringResource(R.string.backup_unsaved_changes_desc),
        ),
        confirmBtnText = stringResource(R.string.str_done),
        onConfirmClick = { showChangeCheck.value = false; onBackupDoneBackClicked() },
        dismissBtnText = stringResource(R.string.backup_discard),
        onDismissClick = { showChangeCheck.value = false; onBackupSettingBackClicked() },
        onDismissRequest = { showChangeCheck.value = false },
    )
}
