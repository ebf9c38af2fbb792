/*
 * Runs the photo-backup setup wizard. The user picks what to back up, the cellular setting and the
 * remote and local folders, then starts the backup or skips to the home screen. The activity
 * registers every result launcher and translates the view model's UiAction events into permission
 * checks, folder pickers and navigation. BackupComposeUI renders the view model's state flow, and
 * its controls are enabled only while the view model is not loading. Starting a backup goes
 * through the photo rationale, the storage permission request and the notification permission, in
 * that order, before viewModel.doBackupAction runs.
 */
package com.zalvono.pssd.ui.wizard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.base.WebApiError
import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.old.folder.chooser.LocalBackupFolderChooseActivity
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.BackupErrorToastHelper
import com.zalvono.pssd.ui.backup.BackupNotificationPermissionDialogs
import com.zalvono.pssd.ui.backup.BackupNotificationPermissionHelper
import com.zalvono.pssd.ui.backup.BackupSettingHelper
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.backup.LocalFolderChooserDialog
import com.zalvono.pssd.ui.backup.LocalFolderChooserRow
import com.zalvono.pssd.ui.backup.OrganizePhotosDialog
import com.zalvono.pssd.ui.backup.PermissionNoticeDialog
import com.zalvono.pssd.ui.backup.PermissionNoticeDialogHelper
import com.zalvono.pssd.ui.backup.RemoteFolderChooserDialog
import com.zalvono.pssd.ui.backup.RemoteFolderChooserRow
import com.zalvono.pssd.ui.backup.WizardBackupPageCallbacks
import com.zalvono.pssd.ui.backup.WizardBackupUiState
import com.zalvono.pssd.ui.backup.dummy
import com.zalvono.pssd.ui.backup.folder.RemoteBackupFolderChooseActivity
import com.zalvono.pssd.ui.backup.rememberPreviewBackupNotificationPermissionHelper
import com.zalvono.pssd.ui.backup.showPhotoPermissionNoticeDialog
import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.ui.common.DividerBlock
import com.zalvono.pssd.ui.common.ErrorIssueDialog
import com.zalvono.pssd.ui.common.SwitchBlock
import com.zalvono.pssd.ui.common.rememberBeeDriveDialogState
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.ui.permission.PermissionRationaleDialog
import com.zalvono.pssd.ui.permission.PermissionRationaleHelper
import com.zalvono.pssd.ui.theme.BeeTheme
import com.zalvono.pssd.ui.wizard.WizardBackupViewModel.UiAction
import com.zalvono.pssd.util.PermissionUtil
import com.zalvono.pssd.util.Utils
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Host activity for the wizard. Every launcher is registered as a field initializer, because
 * registerForActivityResult must be called before the activity reaches STARTED.
 */
class WizardBackupActivity : BaseBeeDriveActivity(), KoinComponent {
    private val viewModel by viewModel<WizardBackupViewModel>()
    private val backupStatusManager by inject<BackupStatusManager>()

    /**
     * Shown when photo access is denied or only partly granted. Its settings button opens the
     * app's permission settings through the result-ignoring launcher below.
     */
    private val permissionDialogHelper by lazy {
        PermissionNoticeDialogHelper(
            permissions = PermissionUtil.readExternalStoragePermissions,
            titleResId = R.string.fail_to_access_photo_title,
            descResId = R.string.fail_to_access_photo_desc,
            onClickSettings = {
                launcher.launch(Utils.getPermissionSettingIntent(this@WizardBackupActivity))
            }
        )
    }

    /**
     * Used only to open the system permission settings page, and its result is ignored. The
     * permission state is checked again the next time a check function runs.
     */
    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { /* no-op */ }


    /**
     * Shows the explanatory dialog before the system storage or photo permission prompt; request
     * runs its block once the user agrees.
     */
    private val photoPermissionRationaleHelper by lazy {
        PermissionRationaleHelper(
            context = this,
            permissions = PermissionUtil.readExternalStoragePermissions,
            illustrationResId = R.drawable.img_permission,
            titleResId = R.string.enable_photo_access_dialog_title,
            descResId = R.string.enable_photo_access_dialog_desc
        )
    }

    /**
     * Lazy, so it can refer to notificationPermissionLauncher, which is declared after it; the
     * launcher is already registered by the time the helper is first used.
     */
    private val notificationPermissionHelper: BackupNotificationPermissionHelper by lazy {
        BackupNotificationPermissionHelper(this) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Hands the POST_NOTIFICATIONS grant result back to the helper that asked for it, so it can
     * continue or show its follow-up dialogs.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            notificationPermissionHelper.handleResultForRequestPermission(granted)
        }

    /**
     * Result of the storage permission request made for the start-backup path. Only a full grant
     * moves on to the notification step and then to the actual backup action.
     */
    private val checkBackupPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            onPermissionsResult(permissions) { granted ->
                if (granted) notificationPermissionHelper.requestThenRun {
                    viewModel.doBackupAction()
                }
            }
        }

    /**
     * Same permission request, but used after the local folder picker dialog is dismissed. On a
     * full grant it asks the view model to open the local folder chooser.
     */
    private val checkLocalBackupFolderChooserPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            onPermissionsResult(permissions) { granted ->
                if (granted) viewModel.chooseLocalBackupFolder()
            }
        }

    /**
     * On RESULT_OK the view model reads the choice that the chooser activity stored. Any other
     * result, such as back or cancel, calls resetBackupSourceSelectFolderSet, which pairs with the
     * save made just before launching.
     */
    private val localBackupFolderChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            viewModel.localBackupCustomerChooserDone(this@WizardBackupActivity)
        } else {
            viewModel.resetBackupSourceSelectFolderSet()
        }
    }

    /**
     * Cancelled results and results without data are ignored, so the current remote folder stays
     * unchanged.
     */
    private val remoteFolderChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            if (data != null) {
                // A missing extra becomes an empty string instead of null before it reaches
                // setRemoteFolderPath.
                val path = data.getStringExtra("displayPath") ?: ""
                val fileId = data.getStringExtra("fileId") ?: ""
                viewModel.setRemoteFolderPath(path, fileId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A single helper instance is created per onCreate and captured by the composition, so the
        // folder chooser handlers stay the same across recompositions.
        val wizardBackupSettingHelper = BackupSettingHelper.Wizard(viewModel)
        setContent {
            val uiState by viewModel.uiStateFlow.collectAsState()
            BeeTheme {
                BackupComposeUI(
                    bkUiState = uiState,
                    bkSettingHelperWizard = wizardBackupSettingHelper,
                    permissionNoticeDialogHelper = permissionDialogHelper,
                    permissionRationaleHelper = photoPermissionRationaleHelper,
                    notificationPermissionHelper = notificationPermissionHelper,
                    callbacks = WizardBackupPageCallbacks(
                        onUseCellularChangedCallback = { isChecked ->
                            viewModel.switchUseCellular(isChecked)
                        }
                    ),
                    onLocalFolderPickerDismissedCallback = {
                        checkToRequestReadExternalStoragePermissions(checkLocalBackupFolderChooserPermissionLauncher)
                    }
                )
            }
        }

        // Turns one-off view model events into activity work that needs an Activity, such as
        // launchers, settings screens and navigation.
        viewModel.uiEventLiveData.observe(this) { event ->
            when (event) {
                UiAction.OpenHomeActivity -> navigateToHomeActivity()
                UiAction.StartBackupClickEvent -> backupPermissionCheck()
                is UiAction.ShowErrorMsg -> showErrorMessage(event.error)
                // The picked path and file id come back through remoteFolderChooserLauncher.
                UiAction.ChooseRemoteBackupFolder ->
                    remoteFolderChooserLauncher.launch(RemoteBackupFolderChooseActivity.getBackupToIntent(this))
                UiAction.OpenPermissionSetting -> Utils.openAppPermissionSetting(this)
                is UiAction.ChooseLocalBackupFolder -> {
                    // Saved before launching so that a cancelled chooser can be reset in the
                    // result callback.
                    viewModel.saveBackupSourceSelectFolderSet()
                    localBackupFolderChooserLauncher.launch(
                        LocalBackupFolderChooseActivity.getIntent(
                            this,
                            askAddSrcPolicy = false,
                            backupSourceMode = event.currentBackupSourceMode
                        )
                    )
                }
            }
        }

        // Only an explicit true counts; null and false leave the wizard alone.
        backupStatusManager.isServiceBackupActivatedLiveData.observe(this) { isActivated->
            if (isActivated == true) {
                viewModel.onServiceBackupActivated()
            }
        }
    }

    /**
     * Path or file-name errors open the error-issue dialog, which has a learn-more link. Every
     * other error, including a null one, is shown as a toast.
     */
    private fun showErrorMessage(error: WebApiError?) {
        if (error?.isPathNameIssueErrorCode() == true) {
            val invalidFileNameMessage = getString(R.string.error_file_name_invalid_or_too_long)
            viewModel.showErrorIssueDialog(
                message = invalidFileNameMessage,
                url = "https://links.example/bdafoldererror"
            )
            // Returning here keeps a toast from appearing on top of the dialog.
            return
        }
        BackupErrorToastHelper(this).show(error)
    }

    /**
     * The wizard finishes before HomeActivity starts. Because this Context is still valid inside
     * the same call, the start still works.
     */
    private fun navigateToHomeActivity() {
        finish()
        HomeActivity.startActivity(this)
    }

    private fun backupPermissionCheck() {
        checkToRequestReadExternalStoragePermissions(checkBackupPermissionLauncher)
    }

    /**
     * Shared by the start-backup and local-folder paths, which differ only in the launcher that
     * receives the result. With limited photo access, no system prompt is made and the notice
     * dialog is shown at once.
     */
    private fun checkToRequestReadExternalStoragePermissions(launcher: ActivityResultLauncher<Array<String>>) {
        val readExternalStoragePermissions = PermissionUtil.readExternalStoragePermissions
        if (PermissionUtil.hasOnlyLimitedPhotoAccess(this)) {
            showNoPermissionsDialog()
        } else {
            photoPermissionRationaleHelper.request {
                launcher.launch(readExternalStoragePermissions)
            }
        }
    }

    /**
     * onComplete always runs first with the combined result, so callers see false on a partial
     * grant. The notice dialog is then added only on failure.
     */
    private fun onPermissionsResult(permissions: Map<String, Boolean>, onComplete: (Boolean) -> Unit) {
        val isEverythingGranted = PermissionUtil.areAllGranted(permissions)
        // For example, if one of two requested permissions comes back false, areAllGranted yields
        // false, the caller skips its action and the notice dialog follows.
        onComplete(isEverythingGranted)
        if (!isEverythingGranted) {
            showNoPermissionsDialog()
        }
    }

    /**
     * When the system will no longer show its own prompt, the notice dialog gets true, which is
     * the negation of canBeRequested.
     */
    private fun showNoPermissionsDialog() {
        val canBeRequested = PermissionUtil.shouldShowSystemDialog(
            activity = this,
            permissions = permissionDialogHelper.permissions
        )
        permissionDialogHelper.showPhotoPermissionNoticeDialog(this, !canBeRequested)
        // Clears the loading flag so the disabled buttons become usable again after a refused
        // permission.
        viewModel.isLoading.value = false
        Toast.makeText(this, getString(R.string.need_photo_and_storage_permission), Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * CLEAR_TASK together with NEW_TASK makes the wizard the only activity in a new task, so
         * back leaves the app rather than returning to an earlier screen.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, WizardBackupActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        /**
         * Builds the same intent with the same flags as startActivity.
         */
        fun reEnterActivity(context: Context) {
            val intent = Intent(context, WizardBackupActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

/**
 * Preview with a view model built directly, without injection, dummy callbacks and a no-op dismiss
 * handler.
 */
@Preview
@Composable
fun BackupComposeIOTest() {
    BackupComposeUI(
        WizardBackupUiState(switchUseCellularNetworkOn = false),
        BackupSettingHelper.Wizard(WizardBackupViewModel()),
        PermissionNoticeDialogHelper(PermissionUtil.readExternalStoragePermissions, R.string.fail_to_access_photo_title, R.string.fail_to_access_photo_desc) {},
        PermissionRationaleHelper(
            LocalContext.current,
            PermissionUtil.readExternalStoragePermissions,
            R.drawable.img_permission,
            R.string.enable_photo_access_dialog_title,
            R.string.enable_photo_access_dialog_desc
        ),
        rememberPreviewBackupNotificationPermissionHelper(),
        WizardBackupPageCallbacks.dummy,
    ) { }
}

/**
 * Draws the wizard page and its dialogs. All interactive parts get the same enabled flag, which is
 * derived from the view model's loading state.
 */
@Composable
private fun BackupComposeUI(
    bkUiState: WizardBackupUiState,
    bkSettingHelperWizard: BackupSettingHelper.Wizard,
    permissionNoticeDialogHelper: PermissionNoticeDialogHelper,
    permissionRationaleHelper: PermissionRationaleHelper,
    notificationPermissionHelper: BackupNotificationPermissionHelper,
    callbacks: WizardBackupPageCallbacks,
    onLocalFolderPickerDismissedCallback: () -> Unit,
) {
    val context = LocalContext.current
    val viewModel = bkSettingHelperWizard.viewModel
    val backupTypeAllState = true
    // Despite the name, this is true when the view model is not loading, and it is passed
    // everywhere as enabled. For example, viewModel.isLoading true gives false here, which
    // disables the buttons and shows the spinner.
    val isLoading = !viewModel.isLoading.value

    val shouldShowOrganizePhotosDialog by viewModel.shouldShowOrganizePhotosDialog.collectAsState()
    val shouldShowOrganizePreviousPhotosDialog by viewModel.shouldShowOrganizePreviousPhotosDialog.collectAsState()
    // One title and description pair is shared by both organize dialogs. The two LaunchedEffects
    // below fill it in before showing the dialog.
    val organizePhotosTitle = remember { mutableStateOf("") }
    val organizePhotosDesc = remember { mutableStateOf("") }
    val organizePhotosAlertTitle = stringResource(R.string.organize_photos_alert_title)
    val organizePhotosAlertDesc = stringResource(R.string.organize_photos_alert_desc)
    val organizePreviousPhotosAlertTitle = stringResource(R.string.organize_previous_photos_alert_title)
    val organizePreviousPhotosAlertDesc = stringResource(R.string.organize_previous_photos_alert_desc)
    val organizePhotosDialog = rememberBeeDriveDialogState(organizePhotosTitle.value, organizePhotosDesc.value)

    // Box children are drawn in order, so the dialogs declared after the Column appear above the
    // page content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LightMode.C18)
            .windowInsetsPadding(WindowInsets.systemBars),
        contentAlignment = Alignment.TopStart
    ) {
        val errorIssueDialogHelper = viewModel.errorIssueDialogHelper
        val remoteFolderChooserHandler = bkSettingHelperWizard.getRemoteFolderChooserHandler()
        val localFolderChooserHandler = bkSettingHelperWizard.getLocalFolderChooserHandler()

        Column(
            modifier = Modifier.fillMaxSize()
                .background(LightMode.C18)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            // Local UI state only. It starts as all photos and is read just when Start backup is
            // clicked.
            val backupTypeAll =
                remember { mutableStateOf(backupTypeAllState) } // true: Backup all photos, false: Backup only new photos
            // Takes the leftover height and scrolls, so the bottom buttons stay pinned below it on
            // short screens.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.photo_backup_title),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 64.dp),
                    color = LightMode.C1, fontSize = 24.sp, style = BeeFont.LF2
                )

                // "Backup all photos" switch button
                BackupRoundButton(
                    Modifier.padding(horizontal = 8.dp),
                    stringResource(R.string.photo_backup_config_all),
                    PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                    isLoading,
                    backupTypeAll.value
                ) {
                    backupTypeAll.value = true
                }

                Spacer(Modifier.height(16.dp))

                // "Backup from now on" switch button
                BackupRoundButton(
                    Modifier.padding(horizontal = 8.dp),
                    stringResource(R.string.photo_backup_config_new),
                    PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                    isLoading,
                    !backupTypeAll.value
                ) {
                    backupTypeAll.value = false
                }

                Column(
                    modifier = Modifier.padding(top = 30.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Preferences
                    DividerBlock(Modifier.padding(horizontal = 16.dp), stringResource(R.string.preferences))

                    // "Use Cellular data" switch button
                    SwitchBlock(
                        Modifier.padding(horizontal = 16.dp),
                        stringResource(R.string.photo_backup_config_use_cellular),
                        bkUiState.switchUseCellularNetworkOn,
                        true,
                        isLoading
                    ) {
                        // Forwards the switch value as it is; the shown state comes back through
                        // bkUiState.switchUseCellularNetworkOn rather than being kept here.
                        callbacks.onUseCellularChangedCallback(it)
                    }

                    DividerLine(Modifier.padding(horizontal = 16.dp))

                    // Remote folder
                    RemoteFolderChooserRow(remoteFolderChooserHandler, isLoading)

                    DividerLine(Modifier.padding(horizontal = 16.dp))

                    // Local folder
                    LocalFolderChooserRow(localFolderChooserHandler, isLoading)

                    DividerLine(Modifier.padding(horizontal = 16.dp))
                }
            }

            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(Modifier.height(16.dp))
                // Start backup passes the current all-or-new choice; later goes straight to
                // navigation through the view model.
                BottomButtons(
                    Modifier.padding(horizontal = 8.dp),
                    isLoading,
                    { viewModel.btnStartBackupClick(backupTypeAll.value) },
                    { viewModel.navigateToHomeActivity() }
                )
            }
        }

        // The chooser dialogs use the same handlers as the rows above, which is how a row tap
        // opens its dialog.
        RemoteFolderChooserDialog(remoteFolderChooserHandler)

        // Dismissing the local picker starts the storage permission check, which leads to the
        // local folder chooser when granted.
        LocalFolderChooserDialog(localFolderChooserHandler, onLocalFolderPickerDismissedCallback)

        PermissionNoticeDialog(permissionNoticeDialogHelper)

        PermissionRationaleDialog(permissionRationaleHelper)

        BackupNotificationPermissionDialogs(notificationPermissionHelper)

        // The arguments are the positive action, the learn-more label, the learn-more action and
        // the dismiss action.
        ErrorIssueDialog(errorIssueDialogHelper,
            { errorIssueDialogHelper.onPositiveClick() },
            stringResource(R.string.learn_more),
            {
                // Opens the URL stored by showErrorIssueDialog, then closes the dialog the same
                // way as the negative button.
                Utils.openBrowserUrl(context, errorIssueDialogHelper.url)
                errorIssueDialogHelper.onNegativeClick()
            },
            { errorIssueDialogHelper.onNegativeClick() }
        )
    }

    // Keyed on the flag, so it runs again only when the flag changes. Marking the dialog as shown
    // lets the view model clear the request.
    LaunchedEffect(shouldShowOrganizePhotosDialog) {
        if (shouldShowOrganizePhotosDialog) {
            organizePhotosTitle.value = organizePhotosAlertTitle
            organizePhotosDesc.value = organizePhotosAlertDesc
            organizePhotosDialog.show()
            viewModel.setOrganizePhotosDialogShown()
        }
    }
    // Same pattern with the previous-photos texts. If both flags become true together, the texts
    // from whichever effect runs last are used.
    LaunchedEffect(shouldShowOrganizePreviousPhotosDialog) {
        if (shouldShowOrganizePreviousPhotosDialog) {
            organizePhotosTitle.value = organizePreviousPhotosAlertTitle
            organizePhotosDesc.value = organizePreviousPhotosAlertDesc
            organizePhotosDialog.show()
            viewModel.setOrganizePreviousPhotosDialogShown()
        }
    }

    // Organize backup photos dialog
    OrganizePhotosDialog(organizePhotosDialog, {
        // Accepting starts media reorganisation and then leaves the wizard; the dismiss lambda
        // after this one leaves without reorganising.
        organizePhotosDialog.hide()
        viewModel.startReorgMedia()
        viewModel.navigateToHomeActivity()
    }, { organizePhotosDialog.hide(); viewModel.navigateToHomeActivity() })
}

/**
 * The primary and secondary actions. Both share the enabled flag, and the spinner is shown only
 * while disabled.
 */
@Composable
private fun BottomButtons(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    onStartBackupClick: () -> Unit,
    onLaterClick: () -> Unit,
) {
    // The disabled container color matches the enabled one, so the button does not fade while
    // loading.
    Button(
        onClick = onStartBackupClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = LightMode.C20,
            disabledContainerColor = LightMode.C20,
        ),
        contentPadding = PaddingValues(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.start_backup),
                color = LightMode.C4, style = BeeFont.LF7
            )
            // Show a progress indicator while loading
            if (!enabled) {
                // Shown together with the disabled state, so the button tells the user that work
                // is running.
                Spacer(Modifier.size(10.dp))
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.background, strokeWidth = 3.dp)
            }
        }
    }

    Spacer(Modifier.height(12.dp))
    // Transparent in both states; only its text color marks it as the secondary action.
    Button(
        onClick = onLaterClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
        ),
        contentPadding = PaddingValues(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.later),
                color = LightMode.C3, style = BeeFont.LF7
            )
        }
    }

    Spacer(Modifier.height(16.dp))
}

/**
 * Selectable option card. The selected and enabled state gets a thick accent border, and every
 * other case gets a thin border with a filled background.
 */
@Composable
fun BackupRoundButton(
    modifier: Modifier = Modifier,
    text: String, paddingValues: PaddingValues, enabled: Boolean, selected: Boolean,
    onClick: () -> Unit = {},
) {
    val backgroundColor = LightMode.C11
    // A selected card drawn while disabled uses the unselected look, but stays fully opaque
    // because alpha is lowered only for cards that are both disabled and unselected. For example,
    // during loading the chosen option stays at alpha 1 and the other drops to 0.3.
    val mod = if (selected && enabled) {
        modifier.border(
            border = BorderStroke(2.dp, LightMode.C20),
            shape = RoundedCornerShape(25)
        )
    } else {
        modifier.border(
            border = BorderStroke(1.dp, LightMode.C11),
            shape = RoundedCornerShape(25)
        ).background(backgroundColor)
    }
    Box(
        modifier = mod
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .background(Color.White)
            .clip(RoundedCornerShape(25))
            .clickable(enabled = enabled) { onClick() }
            .alpha(if (!enabled && !selected) 0.3f else 1f),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            modifier = Modifier
                .padding(paddingValues),
            color = LightMode.C1,
            textAlign = TextAlign.Center,
            style = BeeFont.LF6
        )
    }
}
