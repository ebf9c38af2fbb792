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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.base.WebApiError
import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.old.folder.chooser.LocalBackupFolderChooseActivity
import com.zalvono.pssd.ui.backup.BackupErrorToastHelper
import com.zalvono.pssd.ui.backup.BackupNotificationPermissionHelper
import com.zalvono.pssd.ui.backup.BackupSettingHelper
import com.zalvono.pssd.ui.backup.PermissionNoticeDialogHelper
import com.zalvono.pssd.ui.backup.WizardBackupPageCallbacks
import com.zalvono.pssd.ui.backup.showPhotoPermissionNoticeDialog
import com.zalvono.pssd.ui.backup.folder.RemoteBackupFolderChooseActivity
import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.ui.permission.PermissionRationaleHelper
import com.zalvono.pssd.ui.theme.BeeTheme
import com.zalvono.pssd.ui.wizard.WizardBackupViewModel.UiAction
import com.zalvono.pssd.util.PermissionUtil
import com.zalvono.pssd.util.Utils
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class WizardBackupActivity : BaseBeeDriveActivity(), KoinComponent {
    private val viewModel by viewModel<WizardBackupViewModel>()
    private val backupStatusManager by inject<BackupStatusManager>()

    /**
     * Lazy because it refers to launcher, which is declared further down; the lambda only reads it
     * once the settings intent is requested, after construction.
     */
    private val permissionDialogHelper by lazy {
        PermissionNoticeDialogHelper(
            permissions = PermissionUtil.readExternalStoragePermissions,
            titleResId = R.string.fail_to_access_photo_title,
            descriptionResId = R.string.fail_to_access_photo_desc,
            settingIntent = {
                launcher.launch(Utils.getPermissionSettingIntent(this@WizardBackupActivity))
            }
        )
    }

    /**
     * Registered as a property initializer so registration happens before the activity reaches
     * STARTED, which the Activity Result API requires. The result is ignored because returning
     * from the settings screen needs no handling here.
     */
    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { /* no-op */ }


    private val photoPermissionRationaleHelper by lazy {
        PermissionRationaleHelper(
            context = this,
            permissions = PermissionUtil.readExternalStoragePermissions,
            imageResId = R.drawable.img_permission,
            titleResId = R.string.enable_photo_access_dialog_title,
            descriptionResId = R.string.enable_photo_access_dialog_desc
        )
    }

    private val notificationPermissionHelper: BackupNotificationPermissionHelper by lazy {
        BackupNotificationPermissionHelper(this) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Declared after notificationPermissionHelper, which uses it. This works only because that
     * helper is lazy and is first touched after all initializers have run.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            notificationPermissionHelper.handleResultForRequestPermission(granted)
        }

    private val checkBackupPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            onPermissionsResult(permissions) { granted ->
                if (granted) notificationPermissionHelper.requestThenRun {
                    // Backup starts only after the storage permissions are granted and the
                    // notification permission step has run.
                    viewModel.doBackupAction()
                }
            }
        }

    private val checkLocalBackupFolderChooserPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            onPermissionsResult(permissions) { granted ->
                if (granted) viewModel.chooseLocalBackupFolder()
            }
        }

    private val localBackupFolderChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            viewModel.localBackupCustomerChooserDone(this@WizardBackupActivity)
        } else {
            viewModel.resetBackupSourceSelectFolderSet()
        }
    }

    private val remoteFolderChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            if (data != null) {
                // Missing extras become empty strings. A cancelled result or one with no data
                // leaves the remote folder unchanged.
                val path = data.getStringExtra("displayPath") ?: ""
                val fileId = data.getStringExtra("fileId") ?: ""
                viewModel.setRemoteFolderPath(path, fileId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created outside setContent so recomposition does not create a new helper.
        val wizardBackupSettingHelper = BackupSettingHelper.Wizard(viewModel)
        setContent {
            val uiState by viewModel.uiStateFlow.collectAsState()
            BeeTheme {
                BackupComposeUI(
                    uiState = uiState,
                    wizardBackupSettingHelper = wizardBackupSettingHelper,
                    permissionDialogHelper = permissionDialogHelper,
                    photoPermissionRationaleHelper = photoPermissionRationaleHelper,
                    notificationPermissionHelper = notificationPermissionHelper,
                    callbacks = WizardBackupPageCallbacks(
                        onCellularCheckedChanged = { isChecked ->
                            viewModel.switchUseCellular(isChecked)
                        }
                    ),
                    onLocalBackupFolderReselect = {
                        checkToRequestReadExternalStoragePermissions(checkLocalBackupFolderChooserPermissionLauncher)
                    }
                )
            }
        }

        viewModel.uiEventLiveData.observe(this) { event ->
            when (event) {
                UiAction.OpenHomeActivity -> navigateToHomeActivity()
                UiAction.StartBackupClickEvent -> backupPermissionCheck()
                is UiAction.ShowErrorMsg -> showErrorMessage(event.error)
                UiAction.ChooseRemoteBackupFolder ->
                    remoteFolderChooserLauncher.launch(RemoteBackupFolderChooseActivity.getBackupToIntent(this))
                UiAction.OpenPermissionSetting -> Utils.openAppPermissionSetting(this)
                is UiAction.ChooseLocalBackupFolder -> {
                    // Saved before the chooser opens so a cancelled result can restore it through
                    // resetBackupSourceSelectFolderSet.
                    viewModel.saveBackupSourceSelectFolderSet()
                    localBackupFolderChooserLauncher.launch(
                        LocalBackupFolderChooseActivity.getIntent(
                            this,
                            allowMediaDirectory = false,
                            previousBackupSourceMode = event.currentBackupSourceMode
                        )
                    )
                }
            }
        }

        backupStatusManager.isServiceBackupActivatedLiveData.observe(this) { isActivated->
            if (isActivated == true) {
                viewModel.onServiceBackupActivated()
            }
        }
    }

    private fun showErrorMessage(error: WebApiError?) {
        // Path-name errors open a dialog instead of a toast. A null error falls through to the
        // toast helper.
        if (error?.isPathNameIssueErrorCode() == true) {
            val invalidFileNameMessage = getString(R.string.error_file_name_invalid_or_too_long)
            viewModel.showErrorIssueDialog(
                errorMessage = invalidFileNameMessage,
                learnMoreUrl = "https://links.example/bdafoldererror"
            )
            return
        }
        BackupErrorToastHelper(this).show(error)
    }

    private fun navigateToHomeActivity() {
        // finish() does not destroy the activity at once, so this context can still start
        // HomeActivity.
        finish()
        HomeActivity.startActivity(this)
    }

    private fun backupPermissionCheck() {
        checkToRequestReadExternalStoragePermissions(checkBackupPermissionLauncher)
    }

    private fun checkToRequestReadExternalStoragePermissions(launcher: ActivityResultLauncher<Array<String>>) {
        val readExternalStoragePermissions = PermissionUtil.readExternalStoragePermissions
        // With only limited photo access, the system request is skipped and the notice dialog is
        // shown directly.
        if (PermissionUtil.hasOnlyLimitedPhotoAccess(this)) {
            showNoPermissionsDialog()
        } else {
            photoPermissionRationaleHelper.request {
                launcher.launch(readExternalStoragePermissions)
            }
        }
    }

    /**
     * onComplete runs before the denial dialog, and also runs with false, so callers must check
     * the flag themselves.
     */
    private fun onPermissionsResult(permissions: Map<String, Boolean>, onComplete: (Boolean) -> Unit) {
        val isEverythingGranted = PermissionUtil.areAllGranted(permissions)
        onComplete(isEverythingGranted)
        if (!isEverythingGranted) {
            showNoPermissionsDialog()
        }
    }

    private fun showNoPermissionsDialog() {
        // When the system dialog can no longer be shown, the negated flag is passed to the notice
        // dialog.
        val canBeRequested = PermissionUtil.shouldShowSystemDialog(
            activity = this,
            permissions = permissionDialogHelper.permissions
        )
        showPhotoPermissionNoticeDialog(permissionDialogHelper, this, !canBeRequested)
        // Clears the loading state, since a denied or limited permission ends the flow and nothing
        // else would reset it.
        viewModel.isLoading.value = false
        Toast.makeText(this, getString(R.string.need_photo_and_storage_permission), Toast.LENGTH_SHORT).show()
    }

    companion object {
        fun startActivity(context: Context) {
            val intent = Intent(context, WizardBackupActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        /**
         * Builds the same intent and flags as startActivity.
         */
        fun reEnterActivity(context: Context) {
            val intent = Intent(context, WizardBackupActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
