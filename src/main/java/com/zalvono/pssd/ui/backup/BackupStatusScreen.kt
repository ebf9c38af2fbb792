/*
 * Builds the backup status page from two view-model flows collected as Compose state and from
 * values on the status handler, and sends each button either to a view-model action or to a caller
 * lambda. A fixed top bar and an optional indeterminate bar sit above a scrolling column. Its
 * middle part switches on the backup state: progress with pause/resume while in progress, or a
 * suspend-reason section while suspended. The speed-up guide sheet and the mobile-data notice are
 * composed after the column only while their flags are set, and each close calls back into the
 * view model.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.lib.backup.BackupState
import com.zalvono.pssd.lib.backup.BackupSuspendReason
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.BeeTopBar
import com.zalvono.pssd.ui.common.CellularBackupNoticeDialog
import com.zalvono.pssd.ui.common.TitleBlock
import com.zalvono.pssd.ui.common.TitleSubTitleBlock

/**
 * Backup status: the current state with its progress, pause/resume, the suspend reason with its
 * action (retry, photo access, error details), uploaded count with free up space (as on Setting),
 * while items are left the speed-up screen and its guide, and the skipped-files entry. The
 * settings button at the top opens Setting when the drive is reachable ([onRetryClicked]).
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BackupStatusScreen(
    backupSettingViewModel: BackupSettingViewModel,
    backupStatus: BackupStatusUiState,
    uiInterface: BackupSettingHelper.Main,
    callbacks: BackupStatusCallbacks,
    onCloseFullScreenBottomSheetBackup: (isBackupInProgress: Boolean) -> Unit,
    onBackupStatusBackClicked: () -> Unit,
    onNavigateToFreeUpSpaceScreen: () -> Unit,
    onFreeUpSpaceClick: () -> Unit,
    goSelectLocalBackupFolderSettings: () -> Unit,
    onRetryClicked: () -> Unit,
    onNavigateToBackupSkippedFilesScreen: () -> Unit,
) {
    val viewModel = backupSettingViewModel
    // collectAsState recomposes the screen whenever the view model emits a new backup state or
    // notice state, so the when below always matches the latest value.
    val backupState by viewModel.backupStateFlow.collectAsState()
    val cellularNoticeState by viewModel.cellularBackupNoticeDialogState.collectAsState()
    // The uploaded count and the free-up-space flag are read from the status handler's holders
    // during composition rather than collected from a flow.
    val statusHandler = uiInterface.getBackupStatusHandler()
    val uploadedCount = statusHandler.updateItemCount.value
    val isInFreeUpSpace = statusHandler.isInFreeUpSpace().value
    // Starts Hidden; the LaunchedEffect near the end opens it when a guide request is present.
    val sheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)

    Column(
        Modifier
            .fillMaxSize()
            .background(LightMode.C18)
            .systemBarsPadding()
    ) {
        BeeTopBar(title = stringResource(R.string.photo_backup), onBackClick = onBackupStatusBackClicked) {
            // Disabled while the busy bar below is shown, so Setting cannot be opened until the UI
            // state clears it.
            IconButton(onClick = onRetryClicked, enabled = !backupStatus.isProgressBarVisible) {
                Image(
                    painter = painterResource(R.drawable.bt_settings),
                    contentDescription = stringResource(R.string.settings),
                    colorFilter = ColorFilter.tint(Color.Black),
                )
            }
        }
        // No progress value is given, so this bar is indeterminate and only marks the UI state as
        // busy, unlike the determinate bar for a running backup.
        if (backupStatus.isProgressBarVisible) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = LightMode.C20)
        }
        // weight(1f) gives the scrolling column the height left under the top bar and busy bar,
        // the bounded height that verticalScroll needs.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            Text(text = stringResource(backupState.titleResId()), color = LightMode.C1, style = BeeFont.LF3)
            Spacer(Modifier.height(12.dp))

            // Binding to a local val lets each branch smart-cast, which the delegated backupState
            // property does not allow; Disabled, Organizing and Done fall to the empty else and
            // show only the title.
            when (val state = backupState) {
                is BackupState.InProgress -> {
                    // The lambda reads fractionCompleted when the bar draws; for example 0.25
                    // fills a quarter of its width.
                    LinearProgressIndicator(
                        progress = { state.progress.fractionCompleted },
                        modifier = Modifier.fillMaxWidth(),
                        color = LightMode.C20,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.pb_notification_remaining, state.progress.uncompletedUnitCount),
                        color = LightMode.C2,
                        style = BeeFont.LF8,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Paused is a subtype of InProgress, so a paused backup keeps its bar and
                    // remaining count and only the button's label and action flip.
                    val isPaused = state is BackupState.InProgress.Paused
                    Button(onClick = { if (isPaused) viewModel.resumeBackup() else viewModel.pauseBackup() }) {
                        Text(stringResource(if (isPaused) R.string.backup_resume else R.string.backup_pause))
                    }
                }
                is BackupState.Suspended -> SuspendReasonSection(
                    reason = state.reason,
                    callbacks = callbacks,
                    onNoWifiClick = { viewModel.onUploadSuspendReasonNoWifiClicked() },
                    onRetryClick = { viewModel.retryPhotoBackup() },
                    onPhotoAccessClick = goSelectLocalBackupFolderSettings,
                )
                else -> {}
            }

            Spacer(Modifier.height(16.dp))
            DividerLine()
            // The subtitle formats the uploaded count read above; the row stays disabled while
            // isInFreeUpSpace is true.
            TitleSubTitleBlock(
                title = stringResource(R.string.free_up_space),
                subTitle = stringResource(R.string.backup_uploaded_items, uploadedCount),
                enabled = !isInFreeUpSpace,
                onClick = onFreeUpSpaceClick,
            )
            if (backupState.isBackupProcessing()) {
                // Items still to back up: the speed-up screen backs them up now, before their space is freed up.
                TitleBlock(title = stringResource(R.string.go_to_focused_backup), onClick = onNavigateToFreeUpSpaceScreen)
                DividerLine()
                TitleBlock(title = stringResource(R.string.speed_up_photo_backup), onClick = { viewModel.openFocusBackupGuideSheet() })
            }
            // Visibility comes from the passed UI state, not from backupState, so this row is
            // independent of the backup phase.
            if (backupStatus.isSkippedFilesSectionVisible) {
                DividerLine()
                TitleBlock(title = stringResource(R.string.backup_skipped_files), onClick = onNavigateToBackupSkippedFilesScreen)
            }
        }
    }

    // The speed-up guide sheet, opened on request (Home's focus notice or the row above).
    if (backupStatus.showFocusBackupNoticeDialogRequest) {
        // Keyed on Unit, the effect runs once each time this branch enters composition; the
        // request has to be cleared and set again for it to run a second time.
        LaunchedEffect(Unit) { sheetState.show() }
        Box(Modifier.fillMaxSize()) {
            // Closing calls cleanOpenFocusBackupNoticeDialogRequest on the view model; the sheet's
            // speed-up action is handed straight to onCloseFullScreenBottomSheetBackup.
            FocusBackupGuideSheet(
                sheetState = sheetState,
                onCloseBottomDrawerClick = { viewModel.cleanOpenFocusBackupNoticeDialogRequest() },
                onLaunchSpeedUpCallback = onCloseFullScreenBottomSheetBackup,
            )
        }
    }

    if (cellularNoticeState.show) {
        // Confirm dismisses the notice first, then runs onRetryClicked, the same action as the
        // top-bar settings button.
        CellularBackupNoticeDialog(
            onDismiss = { viewModel.onCellularBackupNoticeDialogDismiss() },
            onConfirm = { viewModel.onCellularBackupNoticeDialogDismiss(); onRetryClicked() },
        )
    }
}

/**
 * Turns one suspend reason into a message, a button label and the button's action; it is only
 * composed while the state is Suspended.
 */
@Composable
private fun SuspendReasonSection(
    reason: BackupSuspendReason,
    callbacks: BackupStatusCallbacks,
    onNoWifiClick: () -> Unit,
    onRetryClick: () -> Unit,
    onPhotoAccessClick: () -> Unit,
) {
    // Used as an expression, this when must name every reason, so a new BackupSuspendReason will
    // not compile until mapped here. Drive errors build a lambda carrying the reason's path, e.g.
    // DriveErrorNameInvalid hands invalidFolderPath to the callbacks.
    val (textResId, onClick) = when (reason) {
        BackupSuspendReason.NoWifi -> R.string.str_photo_backup_suspend_for_wifi_only to onNoWifiClick
        BackupSuspendReason.NoNetwork -> R.string.photo_backup_suspend_for_no_internet to onRetryClick
        BackupSuspendReason.ExceedQuota -> R.string.error_remote_space_insufficient to onRetryClick
        BackupSuspendReason.NoAccessToPhotos -> R.string.backup_suspend_no_photo_access to onPhotoAccessClick
        is BackupSuspendReason.DriveErrorNameInvalid ->
            R.string.backup_suspend_see_details to { callbacks.onDriveErrorNameInvalidCallback(reason.invalidFolderPath) }
        is BackupSuspendReason.DriveErrorFilePathIssue ->
            R.string.backup_suspend_see_details to { callbacks.onDriveErrorFilePathIssueCallback(reason.invalidFilePath) }
        BackupSuspendReason.WaitingOthers -> R.string.backup_suspend_waiting_others to onRetryClick
        BackupSuspendReason.General -> R.string.str_photo_backup_status_suspended to onRetryClick
    }
    // No Wi-Fi retries too (or offers mobile data); the other non-retry reasons lead somewhere.
    val buttonResId = when (reason) {
        // Only these three get the Go to label; because of the else, a new reason shows Retry
        // unless it is added here.
        BackupSuspendReason.NoAccessToPhotos,
        is BackupSuspendReason.DriveErrorNameInvalid,
        is BackupSuspendReason.DriveErrorFilePathIssue -> R.string.go_to
        else -> R.string.retry
    }
    Text(text = stringResource(textResId), color = LightMode.C2, style = BeeFont.LF6)
    Spacer(Modifier.height(12.dp))
    Button(onClick = onClick) {
        Text(stringResource(buttonResId))
    }
}

/**
 * Exhaustive with no else, so each new BackupState needs its own title here; Paused and BackingUp
 * get separate titles although the body treats them alike.
 */
private fun BackupState.titleResId(): Int = when (this) {
    BackupState.Disabled -> R.string.backup_state_off
    BackupState.Organizing -> R.string.photo_backup_state_organizing
    is BackupState.Suspended -> R.string.photo_backup_status_suspended
    is BackupState.InProgress.BackingUp -> R.string.photo_backup_state_backing_up
    is BackupState.InProgress.Paused -> R.string.backup_state_paused
    BackupState.Done -> R.string.photo_backup_completed
}
