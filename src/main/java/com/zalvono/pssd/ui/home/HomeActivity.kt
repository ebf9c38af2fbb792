/*
 * Hosts the main Compose screen: it hands the Koin-provided view models to AppScreen and turns the
 * screen's callbacks and view-model events into navigation, toasts, snackbars, pickers and camera
 * capture. onCreate sets the content, then wires several observers: download-worker progress, one
 * progress flag built from home and beta-program progress, a list of UI actions, and a single
 * pending drop action. Taking a photo or video is a chain of steps. First a permission request
 * runs, then the view model inserts a media content URI, then TakePicture or CaptureVideo runs,
 * and on success the view model drops that URI. Picker results become a URI list that gets
 * persistent read permission before it goes to beeDrop. onResume refreshes drive data,
 * battery-optimisation status, beta checks and cache usage each time the activity returns.
 */
package com.zalvono.pssd.ui.home

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.app.AppScreen
import com.zalvono.pssd.ui.backup.BackupSettingActivity
import com.zalvono.pssd.ui.backup.PermissionNoticeDialogHelper
import com.zalvono.pssd.ui.base.AppViewModel
import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.ui.betaprogram.BetaProgramViewModel
import com.zalvono.pssd.ui.common.ProgressUI
import com.zalvono.pssd.ui.files.FilesViewModel
import com.zalvono.pssd.ui.homemain.BeeDropAction
import com.zalvono.pssd.ui.homemain.HomeMainViewModel
import com.zalvono.pssd.ui.info.FileInfoViewModel
import com.zalvono.pssd.ui.lightbox.LightboxViewModel
import com.zalvono.pssd.ui.photos.PhotosType
import com.zalvono.pssd.ui.photos.PhotosViewModel
import com.zalvono.pssd.ui.settings.SettingsActivity
import com.zalvono.pssd.ui.settings.SettingsViewModel
import com.zalvono.pssd.ui.theme.CustomSystemBarsStyleTheme
import com.zalvono.pssd.ui.upload.UploadQueueActivity
import com.zalvono.pssd.util.BatteryOptimizeUtil
import com.zalvono.pssd.util.DateUtil
import com.zalvono.pssd.util.PermissionUtil
import com.zalvono.pssd.util.Utils
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

class HomeActivity : BaseBeeDriveActivity() {

    /**
     * Each view model is resolved lazily from Koin on first access; the two PhotosViewModel
     * properties are resolved under different named qualifiers, PhotosType.All and
     * PhotosType.Backup.
     */
    private val appViewModel by viewModel<AppViewModel>()
    private val homeViewModel by viewModel<HomeViewModel>()
    internal val homeMainViewModel by viewModel<HomeMainViewModel>()
    private val filesViewModel by viewModel<FilesViewModel>()
    private val allPhotosViewModel by viewModel<PhotosViewModel>(named(PhotosType.All))
    private val backupPhotosViewModel by viewModel<PhotosViewModel>(named(PhotosType.Backup))
    private val settingsViewModel by viewModel<SettingsViewModel>()
    private val fileInfoViewModel by viewModel<FileInfoViewModel>()
    private val lightboxViewModel by viewModel<LightboxViewModel>()
    private val betaProgramViewModel by viewModel<BetaProgramViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContent {
            // The same MutableState object goes to the theme and to AppScreen as
            // isAppearanceLightSystemBarsState, so a write through either one recomposes both; it
            // starts at true.
            val isSystemInDarkTheme = remember { mutableStateOf(true) }
            val appUiState = appViewModel.appUiState.collectAsState()
            val betaUiState = betaProgramViewModel.uiState.collectAsState()
            // Float state that starts at 0 and is passed to AppScreen as volumeState; it is
            // remembered so it survives recomposition.
            val controlBottomBarHeightState = remember { mutableFloatStateOf(0F) }

            CustomSystemBarsStyleTheme(isSystemInDarkTheme) {
                AppScreen(
                    permissionDialogHelper = permissionDialogHelper,
                    appViewModel = appViewModel,
                    homeViewModel = homeViewModel,
                    homeMainViewModel = homeMainViewModel,
                    filesViewModel = filesViewModel,
                    allPhotosViewModel = allPhotosViewModel,
                    backupPhotosViewModel = backupPhotosViewModel,
                    settingsViewModel = settingsViewModel,
                    betaProgramViewModel = betaProgramViewModel,
                    fileInfoViewModel = fileInfoViewModel,
                    lightboxViewModel = lightboxViewModel,
                    isAppearanceLightSystemBarsState = isSystemInDarkTheme,
                    volumeState = controlBottomBarHeightState,
                    onDownloadCacheConfirm = { appViewModel.cancelDownloadCache() },
                    onDownloadCacheDismiss = { appViewModel.dismissDownloadCacheDialog() },
                    onNotificationDontShowAgainChanged = { showDialog ->
                        appViewModel.updateDontShowAgainNotificationDialog(showDialog)
                    },
                    onUiAction = { appViewModel.deleteAction(it) },
                    onOpenUploadQueueClick = { navigateToUploadQueueActivity() },
                    onHomeActionClick = {
                        navigateToBackupSettingActivity(openFocusBackupGuideSheet = true)
                    },
                    onHomeOtherClick = {
                        navigateToBackupSettingActivity(goToBackupSetting = true)
                    },
                    onSnackbarVisibilityChanged = { appViewModel.setSnackbarVisibility(it) },
                    onSnackbarHeightChanged = { appViewModel.setSnackbarHeight(it) }
                )

                // Drawn after AppScreen inside the theme, so it layers over the screen; its text
                // comes from the beta-program UI state.
                ProgressUI(showProgressBar, betaUiState.value.progressBarText)

                BackHandler(
                    enabled = false,
                    onBack = {
                        moveTaskToBack(true)
                    })
            }
        }

        // Observer bound to this activity's lifecycle. A null progress value skips the handler,
        // but cache usage is refreshed on every emission, including null ones.
        appViewModel.downloadFileWorkerProgressLiveData.observe(this@HomeActivity) {
            it?.apply {
                appViewModel.handleDownloadFileWorkerProgress(this)
            }
            settingsViewModel.refreshCacheUsage()
        }

        // The combined flag is true when either source reports progress. For example, homeProgress
        // false and isProgressBarVisible true gives true. With WhileSubscribed(5000) the upstream
        // stays active for 5 seconds after the last collector leaves, and the value is false until
        // the first combination arrives.
        subscribeProgressBar(combine(
            homeMainViewModel.uiProgressShow,
            betaProgramViewModel.uiState
        ) { homeProgress, betaState ->
            homeProgress || betaState.isProgressBarVisible
        }.stateIn(lifecycleScope, SharingStarted.WhileSubscribed(5000), false))

        // Each emission is a collection of actions, handled in order. handleHomeMainUiAction
        // removes each action from the view model after acting on it.
        lifecycleScope.launch {
            homeMainViewModel.uiEventState.collect { events ->
                events.forEach { action ->
                    handleHomeMainUiAction(action)
                }
            }
        }

        // The camera branch only requests permissions; the camera itself is launched from the
        // permission callback. clearBeeDropAction runs after every value, None included, which
        // resets the state for the next action.
        lifecycleScope.launch {
            homeMainViewModel.beeDropActionState.collect { action ->
                when (action) {
                    is BeeDropAction.Action.OpenCamera -> {
                        cameraPermissionLauncher.launch(PermissionUtil.cameraPermissions)
                    }
                    is BeeDropAction.Action.OpenFilePicker -> {
                        fileChooserLauncher.launch(Utils.createUploadPickerIntent())
                    }
                    is BeeDropAction.Action.OpenPhotoPicker -> {
                        // Differs from the file-picker branch only by passing true to
                        // createUploadPickerIntent; both results go to handleActivityResult.
                        fileChooserLauncher.launch(Utils.createUploadPickerIntent(true))
                    }
                    BeeDropAction.None -> {}
                }
                homeMainViewModel.clearBeeDropAction()
            }
        }

        // These calls run after the collectors above are in place; the observe calls take this
        // activity as their argument.
        homeMainViewModel.setWizardFlowDone(true)
        homeMainViewModel.observeBackupActivated(this)
        homeMainViewModel.observeRemainTaskCount(this)
        homeMainViewModel.observeBackupEvent(this)
        homeMainViewModel.initializeDeviceInfo()
    }

    /**
     * Maps each UI action to one side effect on the activity or another view model. removeUiAction
     * runs after the when for every branch, None included, so the view model drops the action
     * whether or not anything happened.
     */
    internal fun handleHomeMainUiAction(action: HomeMainViewModel.UiAction) {
        when (action) {
            is HomeMainViewModel.UiAction.OpenBackupSettingActivity -> {
                navigateToBackupSettingActivity()
            }

            is HomeMainViewModel.UiAction.OpenSettingActivity -> {
                navigateToSettingActivity()
            }

            is HomeMainViewModel.UiAction.OpenUploadQueueActivity -> {
                navigateToUploadQueueActivity()
            }

            is HomeMainViewModel.UiAction.ShowErrorMsg -> {
                Toast.makeText(this, action.msg, Toast.LENGTH_SHORT).show()
            }

            is HomeMainViewModel.UiAction.OpenBatteryOptimizeSetting -> {
                BatteryOptimizeUtil.showBatteryOptimizationDialog(this)
            }

            is HomeMainViewModel.UiAction.OpenBrowserUrl -> {
                Utils.openBrowserUrl(this, action.url)
            }

            is HomeMainViewModel.UiAction.ShowSnackbar -> {
                appViewModel.showSnackbar(action.snackbarState)
            }

            is HomeMainViewModel.UiAction.CheckToRefreshFileList -> {
                filesViewModel.refreshListByFolderFileID(action.folderFileIDList)
            }

            HomeMainViewModel.UiAction.None -> {}

            // Has no effect on the activity itself; it is passed back to the view model to pause
            // the backup.
            HomeMainViewModel.UiAction.BackupTaskPause -> homeMainViewModel.pauseBackup()
        }

        homeMainViewModel.removeUiAction(action)
    }

    /**
     * Base handling runs first, then the view model rechecks the connection status.
     */
    override fun detectNetworkChange(hasNetwork: Boolean) {
        super.detectNetworkChange(hasNetwork)
        homeMainViewModel.checkConnectStatus()
    }

    /**
     * Runs each time the activity comes back to the foreground, including after the settings,
     * picker or camera screens it opens.
     */
    override fun onResume() {
        super.onResume()
        homeMainViewModel.refreshBeeDriveData()
        homeMainViewModel.checkBatteryOptimize()
        betaProgramViewModel.triggerAutoCheckBetaProgram()
        settingsViewModel.refreshCacheUsage()
    }

    // Opens the app's permission settings; the result is ignored
    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { }

    /**
     * Built on first use. Its callback opens the app's permission settings through launcher, which
     * must already be registered as a property.
     */
    private val permissionDialogHelper by lazy {
        PermissionNoticeDialogHelper(
            PermissionUtil.cameraPermissions,
            R.string.permission_request,
            R.string.permission_need_camera,
        ) {
            launcher.launch(Utils.getPermissionSettingIntent(this))
        }
    }

    @SuppressLint("InlinedApi")
    private fun getPhotoUri(): Uri? {
        val currentTime = System.currentTimeMillis()
        val date: String = DateUtil.getFileNameFormatString(currentTime / 1000)
        val fileName = "BeeDrive_$date.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, fileName)
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/BeeDrive"
            )
            put("description", "From BeeDrive")
        }
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * Registered as a property initialiser, so it exists before the activity is started, as
     * registerForActivityResult requires. Both the file and photo pickers share it.
     */
    internal val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleActivityResult(result)
    }

    /**
     * On grant it reads lastBeeDropAction to decide the capture type: only an OpenCamera action
     * with isRecording true chooses video. If insertMediaContentUri returns null, nothing is
     * launched. On denial this toast shows, and then onPermissionsResult also shows the notice
     * dialog.
     */
    internal val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        onPermissionsResult(permissions) { granted ->
            if (granted) {
                val lastAction = homeMainViewModel.lastBeeDropAction
                val needVideo = lastAction is BeeDropAction.Action.OpenCamera && lastAction.isRecording
                homeMainViewModel.insertMediaContentUri(contentResolver, needVideo)?.let { uri ->
                    if (needVideo) getCameraVideo.launch(uri) else getCameraImage.launch(uri)
                }
            } else {
                Toast.makeText(this, getString(R.string.permission_need_camera), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only RESULT_OK is handled; a cancelled picker or a result with no URIs returns without
     * effect.
     */
    private fun handleActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val uriList = extractUrisFromResult(result).takeIf { it.isNotEmpty() } ?: return
            // Persistent read permission is granted before the URIs go to beeDrop, so they stay
            // readable after this result callback.
            PermissionUtil.grantPersistentReadPermissionForUris(this, uriList)
            homeMainViewModel.beeDrop(uriList)
        }
    }

    private fun extractUrisFromResult(result: ActivityResult): List<Uri> {
        // A single URI in data takes precedence; clipData is read only when data is null. For
        // example, a multi-select of 3 items with no data URI gives a list of 3 URIs in clip
        // order.
        val data = result.data ?: return emptyList()
        data.data?.let { return listOf(it) }
        data.clipData?.let { clipData ->
            return List(clipData.itemCount) { clipData.getItemAt(it).uri }
        }
        return emptyList()
    }

    /**
     * Runs the caller's callback with the combined grant result first. On denial it then shows the
     * notice dialog and toast, so both paths in the callback run before the dialog appears.
     */
    private fun onPermissionsResult(permissions: Map<String, Boolean>, content: (Boolean) -> Unit) {
        val granted = PermissionUtil.areAllGranted(permissions)
        content.invoke(granted)
        if (!granted) {
            showNoPermissionsDialog()
        }
    }

    private fun showNoPermissionsDialog() {
        // Passes the negation of PermissionUtil.shouldShowSystemDialog for the helper's camera
        // permissions to the notice dialog, whose action opens the app's permission settings.
        val isAllDenied = PermissionUtil.shouldShowSystemDialog(this, permissionDialogHelper.permissions)
        permissionDialogHelper.showPermissionNoticeDialog(!isAllDenied)
        Toast.makeText(this, getString(R.string.permission_need_camera), Toast.LENGTH_SHORT).show()
    }

    /**
     * Receives true only on a successful capture, and then the view model drops the URI it
     * inserted before launch. On false the inserted entry is left as is here.
     */
    private val getCameraImage = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) {
        if (it) {
            homeMainViewModel.beeDropInsertedMediaContentUri()
        }
    }

    /**
     * Same success handling as getCameraImage, used when the pending camera action was a
     * recording.
     */
    private val getCameraVideo = registerForActivityResult(
        ActivityResultContracts.CaptureVideo()
    ) {
        if (it) {
            homeMainViewModel.beeDropInsertedMediaContentUri()
        }
    }

    private fun navigateToSettingActivity() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Both flags default to false. The home action click sets openFocusBackupGuideSheet, the home
     * other click sets goToBackupSetting, and UI actions open it with neither flag.
     */
    private fun navigateToBackupSettingActivity(
        openFocusBackupGuideSheet: Boolean = false,
        goToBackupSetting: Boolean = false
    ) {
        this@HomeActivity.startActivity(
            BackupSettingActivity.getBackupSettingIntent(
                context = this@HomeActivity,
                openFocusBackupGuideSheet = openFocusBackupGuideSheet,
                goToBackupSetting = goToBackupSetting
            )
        )
    }

    private fun navigateToUploadQueueActivity() {
        val intent = UploadQueueActivity.getIntent(this)
        startActivity(intent)
    }

    companion object {
        private const val TAG = "HomeActivity"

        /**
         * Starts this activity from any caller's context with an explicit intent that carries no
         * extras.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, HomeActivity::class.java)
            context.startActivity(intent)
        }
    }
}
