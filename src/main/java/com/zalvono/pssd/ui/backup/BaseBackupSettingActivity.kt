/*
 * Hosts the photo backup settings, status and skipped-files screens in one Compose NavHost, and
 * acts as the base for concrete activities that assign baseViewModel and backupSettingHelper
 * before calling setBackupContent. Screen state comes from baseViewModel.uiStateFlow. One-shot
 * UiAction values in that state are run once inside a LaunchedEffect and then cleared through
 * deleteAction. Storage permission requests go from requestPermissionHelper to the rationale
 * dialog, then the system request, then a callback set in onCreate that acts according to why the
 * request was made. Folder choosers, permission requests and the settings page all run through
 * activity result launchers registered as property initialisers.
 */
package com.zalvono.pssd.ui.backup

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.base.WebApiError
import com.zalvono.pssd.lib.backup.BackupState
import com.zalvono.pssd.lib.backup.BackupSuspendReason
import com.zalvono.pssd.old.folder.chooser.LocalBackupFolderChooseActivity
import com.zalvono.pssd.ui.backup.folder.RemoteBackupFolderChooseActivity
import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.ui.common.ErrorIssueDialog
import com.zalvono.pssd.ui.home.navigateToScreen
import com.zalvono.pssd.ui.navigation.BackupNavItem
import com.zalvono.pssd.ui.permission.PermissionRationaleDialog
import com.zalvono.pssd.ui.permission.PermissionRationaleHelper
import com.zalvono.pssd.ui.speed_mode.SpeedUpActivity
import com.zalvono.pssd.ui.theme.CustomSystemBarsStyleTheme
import com.zalvono.pssd.util.PermissionUtil
import com.zalvono.pssd.util.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseBackupSettingActivity : BaseBeeDriveActivity() {
    /**
     * Read by nearly every callback and by the composed content, so it must be assigned before
     * setBackupContent or any launcher result can reach it.
     */
    protected lateinit var baseViewModel: BackupSettingViewModel

    /**
     * Passed to the settings and status screens as their UI interface, and asked by the done-back
     * handler whether backup is being turned off.
     */
    protected lateinit var backupSettingHelper: BackupSettingHelper.Main
    private lateinit var navController: NavController
    /**
     * Runs free-up work on a background dispatcher; it is not tied to the activity lifecycle the
     * way lifecycleScope is.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default)

    /**
     * Opens the system permission settings page; its result is ignored.
     */
    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { /* intentionally no-op */ }

    /**
     * The dialog callbacks may be invoked off the main thread, because triggerFreeUp is started
     * from defaultScope. Each dialog is therefore built inside lifecycleScope.launch, which runs
     * on the main thread. Items the helper reports as released are removed from the view model's
     * records.
     */
    internal val helper = FreeUpSpaceHelper(
        activity = this,
        onRecordItemsReleasedCallback = { items -> baseViewModel.clearReleasedItems(items = items) },
        onNeedDialogToShowMultipleStagesCallback = { onOkCallback ->
            lifecycleScope.launch {
                // Continue hands control back to the helper through onOkCallback; Cancel only
                // closes the dialog, so the multi-stage free-up stops there.
                AlertDialog.Builder(this@BaseBackupSettingActivity)
                    .setTitle(R.string.free_up_space)
                    .setMessage(R.string.free_up_space_limit_alert_desc)
                    .setPositiveButton(R.string.btn_continue) { _, _ ->
                        onOkCallback()
                    }
                    .setNegativeButton(R.string.common_cancel) { _, _ ->
                        // Do nothing
                    }
                    .create()
                    .show()
            }
        },
        onNeedDialogToRequestPermissionCallback = { isInPrimaryStorage, onOkCallback ->
            lifecycleScope.launch {
                // The message depends on isInPrimaryStorage, so primary storage and SD card get
                // different permission wording; OK resumes the helper's flow.
                AlertDialog.Builder(this@BaseBackupSettingActivity)
                    .setTitle(R.string.permission_request)
                    .setMessage(
                        if (isInPrimaryStorage) R.string.grant_permission_local else R.string.grant_permission_sdcard
                    )
                    .setPositiveButton(R.string.common_ok) { _, _ ->
                        onOkCallback()
                    }
                    .setNegativeButton(R.string.common_cancel) { _, _ ->
                        // Do nothing
                    }
                    .create()
                    .show()
            }
        }
    )

    /**
     * Shared by the settings and status screens: it loads every uploaded item from the view model
     * on the background scope and passes the list to the free-up helper.
     */
    private val onCallbackFreeUp: () -> Unit = {
        defaultScope.launch {
            helper.triggerFreeUp(baseViewModel.getAllUploadedItems())
        }
    }

    /**
     * Lazy because it captures this activity and the settings launcher; its Settings action opens
     * the app's permission page.
     */
    private val permissionDialogHelper: PermissionNoticeDialogHelper by lazy {
        PermissionNoticeDialogHelper(
            permissions = PermissionUtil.readExternalStoragePermissions,
            titleResId = R.string.fail_to_access_photo_title,
            descResId = R.string.fail_to_access_photo_desc,
            onClickSettings = {
                launcher.launch(Utils.getPermissionSettingIntent(this))
            }
        )
    }

    /**
     * Shows the photo-access rationale before the system prompt; requestPermissionHelper calls it,
     * and PermissionRationaleDialog draws its state.
     */
    private val photoPermissionRationaleHelper: PermissionRationaleHelper by lazy {
        PermissionRationaleHelper(
            context = this,
            permissions = PermissionUtil.readExternalStoragePermissions,
            illustrationResId = R.drawable.img_permission,
            titleResId = R.string.enable_photo_access_dialog_title,
            descResId = R.string.enable_photo_access_dialog_desc,
        )
    }

    /**
     * The lambda reads notificationPermissionLauncher, which is declared below; this works because
     * the lambda runs only after construction has finished.
     */
    private val notificationPermissionHelper: BackupNotificationPermissionHelper by lazy {
        BackupNotificationPermissionHelper(
            context = this,
            callbackOnRequestSystemPermission = {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            },
        )
    }

    /**
     * Registered during construction, as the Activity Result API requires before the activity
     * starts; it forwards the granted flag to the lazy notification helper.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        notificationPermissionHelper.handleResultForRequestPermission(isGranted = isGranted)
    }

    /**
     * A system request first goes through the rationale helper, which passes the permissions to
     * permissionLauncher. The user-selected media case is reported as a denial, and the
     * no-permission notice is shown.
     */
    private val requestPermissionHelper: RequestPermissionHelper by lazy {
        RequestPermissionHelper(
            context = this,
            callbackOnRequestSystemPermission = {
                photoPermissionRationaleHelper.request {
                    // it holds the permissions handed over by the rationale helper after the user
                    // continues.
                    permissionLauncher.launch(it)
                }
            },
            onReadMediaVisualUserSelectedPermissionGranted = {
                requestPermissionHelper.handleResultForRequestPermissions(isGranted = false)
                showNoPermissionsDialog()
            }
        )
    }

    /**
     * The map from RequestMultiplePermissions is reduced to a single flag by
     * PermissionUtil.areAllGranted.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val hasReadExternalStoragePermissions = PermissionUtil.areAllGranted(permissions)
        // The result is reported first, so the onCreate callback acts on it before any notice
        // dialog appears.
        requestPermissionHelper.handleResultForRequestPermissions(isGranted = hasReadExternalStoragePermissions)

        if (!hasReadExternalStoragePermissions) {
            showNoPermissionsDialog()
        }
    }

    internal val localBackupFolderChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Any result other than RESULT_OK, including the user backing out, restores the folder set
        // saved just before launch in handleBackupSettingUiAction.
        if (it.resultCode == Activity.RESULT_OK) {
            baseViewModel.localBackupCustomerChooserDone(this)
        } else {
            baseViewModel.resetBackupSourceSelectFolderSet()
        }
    }

    internal val remoteFolderChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Only an OK result with data changes anything. A missing displayPath becomes an empty
        // string, and a cancelled choice leaves the remote path as it was.
        if (it.resultCode == Activity.RESULT_OK) {
            val data: Intent? = it.data
            if (data != null) {
                val displayPath = data.getStringExtra("displayPath") ?: ""
                val fileId = data.getStringExtra("fileId")
                baseViewModel.setRemoteFolderPath(displayPath)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Observed with this activity as lifecycle owner. While free-up is running the view
        // model's periodic loader is set up, and when it stops the loader is reset. For example, a
        // true then false sequence gives one setup followed by one reset.
        helper.isInFreeUpSpaceForReleaseService.observe(this) { inFreeUpSpace ->
            baseViewModel.updateIsInFreeUpSpace(inFreeUpSpace)
            if (inFreeUpSpace) {
                baseViewModel.setupPeriodicLoader()
            } else {
                baseViewModel.resetPeriodicLoader()
            }
        }
        // The reason records which action started the storage permission request. A granted
        // SwitchOn asks for notification permission and then enables backup. A denied SwitchOn is
        // reported as disallowed. A granted BtnDoneBack applies the settings, and any other
        // combination is ignored.
        requestPermissionHelper.setOnHandleResultForRequestPermissionsCallback { reason, isGranted ->
            when (reason) {
                CheckBackupPermissionReason.SwitchOn -> {
                    if (isGranted) {
                        notificationPermissionHelper.requestThenRun { baseViewModel.switchOnPermissionAllow() }
                    } else {
                        baseViewModel.switchOnPermissionDisAllow()
                    }
                }
                CheckBackupPermissionReason.BtnDoneBack -> {
                    // if the user granted the permission go ahead, otherwise do nothing.
                    if (isGranted) {
                        baseViewModel.applySettings()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * startNavItem's route becomes the first destination. state is collected, so every emission
     * from uiStateFlow recomposes the screens.
     */
    protected fun setBackupContent(startNavItem: BackupNavItem) {
        setContent {
            val context = LocalContext.current
            val state by baseViewModel.uiStateFlow.collectAsState()

            CustomSystemBarsStyleTheme {
                // Assigned during composition; tryToGoBack, the navigation helpers and
                // isPreviousStatusScreen read this lateinit, so they rely on setBackupContent
                // having composed first.
                navController = rememberNavController()

                val errorIssueDialogHelper = baseViewModel.errorIssueDialogHelper
                NavHost(
                    navController = navController as NavHostController,
                    startDestination = startNavItem.screenRoute,
                ) {
                    composable(BackupNavItem.Setting.screenRoute) {
                        BackupSettingScreen(
                            uiState = state.setting,
                            backupSettingInterface = backupSettingHelper,
                            callbacks = BackupSettingCallbacks(
                                onUseCellularChangedCallback = { enable ->
                                    baseViewModel.switchUseCellular(enable)
                                },
                            ),
                            onCallbackFreeUp = onCallbackFreeUp,
                            onBackupSettingBackClicked = {
                                tryToGoBack()
                            },
                            onBackupDoneBackClicked = {
                                when {
                                    // Turning backup off needs no storage permission and is done
                                    // directly. Otherwise a permission request is made, and its
                                    // BtnDoneBack result applies the settings in the onCreate
                                    // callback.
                                    backupSettingHelper.isDisablingBackup() -> {
                                        backupSettingHelper.disableBackup()
                                    }
                                    else -> {
                                        requestPermissionHelper.requestDueToBack()
                                    }
                                }
                            },
                            onSwitchOnClicked = {
                                requestPermissionHelper.requestDueToSwitchOn()
                            },
                            shouldShowOrganizePhotosDialog = baseViewModel.shouldShowOrganizePhotosDialog,
                            shouldShowOrganizePreviousPhotosDialog = baseViewModel.shouldShowOrganizePreviousPhotosDialog,
                            onOrganizePhotosNoticeDebunked = {
                                baseViewModel.setOrganizePhotosDialogShown()
                            },
                            onOrganizePreviousPhotosDebunked = {
                                baseViewModel.setOrganizePreviousPhotosDialogShown()
                            },
                            onOrganizeToggleFlip = {
                                baseViewModel.startReorgMedia()
                            },
                            onBackupSettingClose = {
                                tryToGoBack()
                            }
                        )
                    }
                    // The two drive error callbacks open the shared error issue dialog, with the
                    // offending folder or file path inserted into the message.
                    composable(BackupNavItem.Status.screenRoute) {
                        BackupStatusScreen(
                            backupSettingViewModel = baseViewModel,
                            backupStatus = state.status,
                            uiInterface = backupSettingHelper,
                            callbacks = BackupStatusCallbacks(
                                onDriveErrorNameInvalidCallback = { invalidFolderPath ->
                                    val errorTitle = getString(R.string.error_backup_suspend_dialog_title)
                                    val errorMessage = getString(R.string.error_backup_failed_to_create_folder, invalidFolderPath)
                                    baseViewModel.showErrorIssueDialog(
                                        title = errorTitle,
                                        message = errorMessage,
                                        url = "https://links.example/invaldnames"
                                    )
                                },
                                onDriveErrorFilePathIssueCallback = { invalidFilePath ->
                                    val errorTitle = getString(R.string.error_backup_suspend_dialog_title)
                                    val errorMessage = getString(R.string.error_backup_failed_file_name_too_long, invalidFilePath)
                                    baseViewModel.showErrorIssueDialog(
                                        title = errorTitle,
                                        message = errorMessage,
                                        url = "https://links.example/invaldnames"
                                    )
                                }
                            ),
                            onCloseFullScreenBottomSheetBackup = { isBackupInProgress ->
                                baseViewModel.setShowSpeedUpBottomDrawer(!isBackupInProgress)
                                navigateToSpeedUpActivity()
                            },
                            onBackupStatusBackClicked = {
                                tryToGoBack()
                            },
                            onNavigateToFreeUpSpaceScreen = {
                                navigateToSpeedUpActivity()
                            },
                            onFreeUpSpaceClick = onCallbackFreeUp,
                            goSelectLocalBackupFolderSettings = {
                                permissionDialogHelper.showPhotoPermissionNoticeDialog(
                                    context = this@BaseBackupSettingActivity,
                                    hasSetting = true,
                                )
                            },
                            onRetryClicked = {
                                baseViewModel.navigateToBackupSettingScreenIfConnected()
                            },
                            onNavigateToBackupSkippedFilesScreen = {
                                navigateToBackupSkippedFilesScreen()
                            }
                        )
                    }
                    // Back from this screen goes through tryToGoBack like the other screens.
                    composable(BackupNavItem.SkippedFiles.screenRoute) {
                        BackupSkippedFilesScreen(
                            onBackClick = {
                                tryToGoBack()
                            },
                            {},
                        )
                    }
                }

                // These dialogs sit beside the NavHost rather than inside a destination, so they
                // can appear over whichever screen is current; each draws from its helper's state.
                PermissionNoticeDialog(permissionDialogHelper)
                PermissionRationaleDialog(photoPermissionRationaleHelper)
                BackupNotificationPermissionDialogs(notificationPermissionHelper)
                // Dismissing the dialog is handled the same way as the negative button, through
                // onNegativeClick.
                ErrorIssueDialog(
                    errorIssueDialogHelper = errorIssueDialogHelper,
                    onClickPositiveButton = {
                        errorIssueDialogHelper.onPositiveClick()
                    },
                    textButtonPositive = stringResource(id = R.string.learn_more),
                    onClickNegativeButton = {
                        Utils.openBrowserUrl(context, errorIssueDialogHelper.url)
                        errorIssueDialogHelper.onNegativeClick()
                    },
                    onDismissDialog = {
                        errorIssueDialogHelper.onNegativeClick()
                    }
                )

                BackHandler(enabled = false) {
                    tryToGoBack()
                }
            }

            // Called outside the theme on every recomposition; the LaunchedEffect inside decides
            // whether the action actually runs again.
            handleBackupSettingUiAction(
                action = state.uiAction,
                onHandleAction = { action ->
                    baseViewModel.deleteAction()
                }
            )
        }
    }

    /**
     * LaunchedEffect is keyed on action, so an action runs once when it first appears and is not
     * repeated by recompositions while it stays equal. After the when block, onHandleAction lets
     * the view model drop the consumed action.
     */
    @Composable
    private fun handleBackupSettingUiAction(
        action: UiAction,
        onHandleAction: (action: UiAction) -> Unit
    ) {
        val context = LocalContext.current

        LaunchedEffect(action) {
            when (action) {
                UiAction.ChooseRemoteBackupFolder -> {
                    remoteFolderChooserLauncher.launch(RemoteBackupFolderChooseActivity.getBackupToIntent(context))
                }
                is UiAction.ChooseLocalBackupFolder -> {
                    // Saved before launch so a cancelled local chooser can be rolled back by
                    // resetBackupSourceSelectFolderSet in localBackupFolderChooserLauncher.
                    baseViewModel.saveBackupSourceSelectFolderSet()

                    val intent = LocalBackupFolderChooseActivity.getIntent(
                        context = context,
                        askAddSrcPolicy = false,
                        backupSourceMode = action.currentBackupSourceMode,
                    )
                    localBackupFolderChooserLauncher.launch(intent)
                }
                is UiAction.ShowErrorMsg -> {
                    showErrorMessage(error = action.error)
                }
                UiAction.NavigateToBackupSettingScreen -> {
                    navigateToBackupSettingScreen()
                }
                UiAction.TriggerActionFinish -> {
                    // Closes the activity directly, without the navigation logic in tryToGoBack.
                    finish()
                }
                UiAction.TryToGoBack -> {
                    tryToGoBack()
                }
                UiAction.NoAction -> { /* Do nothing. */ }
            }
            // Also runs for NoAction, so the view model's deleteAction is called for every action
            // value that reaches this effect.
            onHandleAction(action)
        }
    }

    /**
     * Only a regained connection matters here. A backup suspended for NoNetwork or NoWifi is
     * retried; other suspend reasons, other states and loss of network are left to the superclass.
     */
    override fun detectNetworkChange(hasNetwork: Boolean) {
        super.detectNetworkChange(hasNetwork)

        if (hasNetwork) {
            val state = baseViewModel.backupStateFlow.value
            if (state is BackupState.Suspended) {
                when (state.reason) {
                    BackupSuspendReason.NoNetwork,
                    BackupSuspendReason.NoWifi -> {
                        baseViewModel.retryPhotoBackupWhenDetectNetwork()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * PermissionUtil.shouldShowSystemDialog is negated into hasSetting. When it returns false for
     * these permissions the notice offers the settings shortcut, and when it returns true it does
     * not.
     */
    private fun showNoPermissionsDialog() {
        val shouldShowRationale = !PermissionUtil.shouldShowSystemDialog(
            this@BaseBackupSettingActivity,
            permissionDialogHelper.permissions
        )

        permissionDialogHelper.showPhotoPermissionNoticeDialog(
            context = this@BaseBackupSettingActivity,
            hasSetting = shouldShowRationale,
        )
    }

    /**
     * Finishing here means back from the speed-up screen does not return to this activity.
     */
    private fun navigateToSpeedUpActivity() {
        startActivity(SpeedUpActivity.getStartIntent(this@BaseBackupSettingActivity))
        finish()
    }

    /**
     * True only when the entry under the current one in the back stack is the status screen.
     */
    private fun isPreviousStatusScreen(): Boolean {
        return navController.previousBackStackEntry?.destination?.route == BackupNavItem.Status.screenRoute
    }

    /**
     * On the settings screen, unsaved edits are discarded first. The screen then pops back to
     * status if status lies beneath it; otherwise the activity finishes. Status always finishes
     * the activity, and SkippedFiles pops.
     */
    internal fun tryToGoBack() {
        when (getCurrentBackupNavItem(navController)) {
            BackupNavItem.Setting -> {
                baseViewModel.resetBackupSettingCurrentConfig()

                if (isPreviousStatusScreen()) {
                    navController.popBackStack()
                } else {
                    finish()
                }
            }
            BackupNavItem.Status -> {
                finish()
            }
            BackupNavItem.SkippedFiles -> {
                navController.popBackStack()
            }
        }
    }

    /**
     * Routes other than Setting and Status, and a null destination, all map to Setting.
     */
    private fun getCurrentBackupNavItem(navController: NavController): BackupNavItem {
        return when(navController.currentDestination?.route) {
            BackupNavItem.Setting.screenRoute -> BackupNavItem.Setting
            BackupNavItem.Status.screenRoute -> BackupNavItem.Status
            else -> BackupNavItem.Setting
        }
    }

    /**
     * Only a non-null error whose code is a path-name issue gets the error dialog; null and every
     * other error go to the toast helper.
     */
    internal fun showErrorMessage(error: WebApiError?) {
        if (error != null && error.isPathNameIssueErrorCode()) {
            val errorMessage = getString(R.string.error_file_name_invalid_or_too_long)
            baseViewModel.showErrorIssueDialog(
                message = errorMessage,
                url = "https://links.example/bdafoldererror"
            )
        } else {
            BackupErrorToastHelper(this).show(error)
        }
    }

    /**
     * Navigates first, then resets the current config, so the settings screen starts from the
     * stored settings rather than earlier edits.
     */
    internal fun navigateToBackupSettingScreen() {
        navigateToScreen(navController, BackupNavItem.Setting.screenRoute)
        baseViewModel.resetBackupSettingCurrentConfig()
    }

    /**
     * Reached from the status screen's skipped-files callback; back from that screen uses
     * tryToGoBack.
     */
    private fun navigateToBackupSkippedFilesScreen() {
        navigateToScreen(navController, BackupNavItem.SkippedFiles.screenRoute)
    }
}
