/*
 * Builds the app's top-level Compose screen. A Scaffold holds a snackbar host and a NavHost that
 * routes between the home screen, file info, lightbox and several settings screens, and app-wide
 * dialogs and a bottom sheet are drawn after it. Each route collects its view model's state flow
 * and sends user events back to the view models passed in. Actions queued in the app view model's
 * state go through handleUiAction, which sends snackbars into a shared channel, opens the
 * merge-photo file type sheet or leaves selection mode. BeeDriveSnackbarHost draws those snackbars
 * and reports their visibility and height to the caller.
 */
package com.zalvono.pssd.ui.app

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Snackbar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.compose.rememberNavController

import com.zalvono.pssd.R
import com.zalvono.pssd.beta.BetaProgram
import com.zalvono.pssd.extension.toDp
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.PermissionNoticeDialog
import com.zalvono.pssd.ui.backup.PermissionNoticeDialogHelper
import com.zalvono.pssd.ui.base.AppViewModel
import com.zalvono.pssd.ui.base.SelectMergePhotoFileTypeSheet
import com.zalvono.pssd.ui.base.rememberSelectMergePhotoFileTypeSheetState
import com.zalvono.pssd.ui.betaprogram.BetaProgramViewModel
import com.zalvono.pssd.ui.betaprogram.SettingBetaProgramScreen
import com.zalvono.pssd.ui.common.BetaProgramDialog
import com.zalvono.pssd.ui.common.SelectMergePhotoFileTypeState
import com.zalvono.pssd.ui.common.NotificationPermissionDialog
import com.zalvono.pssd.ui.common.createCheckNotificationPermission
import com.zalvono.pssd.ui.common.getNavigationBarsHorizontalPaddingValues
import com.zalvono.pssd.ui.common.handleUiAction
import com.zalvono.pssd.ui.common.rememberNonSaveableNavController
import com.zalvono.pssd.ui.files.DownloadCacheDialog
import com.zalvono.pssd.ui.files.FilesUiState
import com.zalvono.pssd.ui.files.FilesViewModel
import com.zalvono.pssd.ui.files.NotificationPermissionDialogState
import com.zalvono.pssd.ui.files.UiAction
import com.zalvono.pssd.ui.home.HomeScreen
import com.zalvono.pssd.ui.home.HomeViewModel
import com.zalvono.pssd.ui.home.isFileInfoScreen
import com.zalvono.pssd.ui.home.navigateToFileInfoScreen
import com.zalvono.pssd.ui.homemain.HomeMainViewModel
import com.zalvono.pssd.ui.info.FileInfoScreen
import com.zalvono.pssd.ui.info.FileInfoViewModel
import com.zalvono.pssd.ui.lightbox.LightboxScreen
import com.zalvono.pssd.ui.lightbox.LightboxUiState
import com.zalvono.pssd.ui.lightbox.LightboxViewModel
import com.zalvono.pssd.ui.navigation.AppNavItem
import com.zalvono.pssd.ui.navigation.HomeNavItem
import com.zalvono.pssd.ui.photos.PhotosUiState
import com.zalvono.pssd.ui.photos.PhotosViewModel
import com.zalvono.pssd.ui.settings.SettingAnalyticsScreen
import com.zalvono.pssd.ui.settings.SettingCacheScreen
import com.zalvono.pssd.ui.settings.SettingPhotosDisplayScreen
import com.zalvono.pssd.ui.settings.SettingsViewModel

import kotlinx.coroutines.launch

/**
 * Connects every top-level route to the view models and callbacks passed in. The two MutableState
 * parameters are handed down as the same objects, so nested screens write to state the caller also
 * holds.
 */
@Composable
fun AppScreen(
    permissionDialogHelper: PermissionNoticeDialogHelper,
    appViewModel: AppViewModel,
    homeViewModel: HomeViewModel,
    homeMainViewModel: HomeMainViewModel,
    filesViewModel: FilesViewModel,
    allPhotosViewModel: PhotosViewModel,
    backupPhotosViewModel: PhotosViewModel,
    settingsViewModel: SettingsViewModel,
    betaProgramViewModel: BetaProgramViewModel,
    fileInfoViewModel: FileInfoViewModel,
    lightboxViewModel: LightboxViewModel,
    isAppearanceLightSystemBarsState: MutableState<Boolean>,
    volumeState: MutableState<Float>,
    onDownloadCacheConfirm: () -> Unit = {},
    onDownloadCacheDismiss: () -> Unit = {},
    onNotificationDontShowAgainChanged: (Boolean) -> Unit = {},
    onUiAction: (UiAction) -> Unit = {},
    onOpenUploadQueueClick: () -> Unit,
    onHomeActionClick: () -> Unit = {},
    onHomeOtherClick: () -> Unit = {},
    onSnackbarVisibilityChanged: (Boolean) -> Unit = {},
    onSnackbarHeightChanged: (Int) -> Unit = {}
) {
    // Read here because BetaProgram.openBetaProgram is called inside a click lambda, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Scope tied to this composable's lifetime, used to launch the merge-photo sheet from a plain
    // callback of handleUiAction.
    val scope = rememberCoroutineScope()
    // The NavHost below and every popBackStack in this function use the non-saveable controller.
    // This one goes to HomeScreen as its home controller and is read in the lightbox to see which
    // home route is current.
    val hostNavController = rememberNavController()
    val nonSaveableNavController = rememberNonSaveableNavController()

    val appUiState by appViewModel.appUiState.collectAsState()
    val betaUiState by betaProgramViewModel.uiState.collectAsState()

    // The three callbacks let snackbar actions cancel downloads by task ID, download a list of
    // files, or open the upload queue. The returned channel supplies the SnackbarHostState shown
    // by the Scaffold and receives the snackbars sent from handleUiAction.
    val snackbarHostChannel = rememberSnackbarHostChannel(
        { taskIDList -> appViewModel.cancelDownloadFiles(taskIDList) },
        { beeFileList -> appViewModel.downloadFiles(beeFileList) },
        { onOpenUploadQueueClick() }
    )

    // Shared by the permission check built below and the NotificationPermissionDialog drawn at the
    // end, so the dialog draws whatever state the check writes.
    val notificationDialogState = remember { mutableStateOf(NotificationPermissionDialogState()) }

    // The returned function takes a list that may hold nulls, and its final lambda downloads only
    // the non-null entries, e.g. [a, null, b] downloads [a, b]. HomeScreen's onItemsSelected and
    // the lightbox download both go through it.
    val checkNotificationPermission = createCheckNotificationPermission(
        notificationDialogState,
        appUiState.isNotificationDialogDontShowAgainCheckboxChecked,
        R.string.enable_notification_download_dialog_desc
    ) { dataList ->
        appViewModel.downloadFiles(dataList.filterNotNull())
    }

    // Remembered at this level so the sheet drawn after the Scaffold can be opened both from
    // HomeScreen and from handleUiAction.
    val selectMergePhotoFileTypeSheetState = rememberSelectMergePhotoFileTypeSheetState()

    // With a 48 dp navigation bar, the snackbar host sits 104 dp up on most routes and 48 dp up on
    // the file info screen.
    Scaffold(
        snackbarHost = {
            // Keep the snackbar above the navigation bar and, outside the file info screen, the bottom bar
            val bottomPadding = WindowInsets.navigationBars.getBottom(LocalDensity.current).toDp() +
                    if (isFileInfoScreen(nonSaveableNavController)) 0.dp else 56.dp
            val navigationBarsHorizontalPaddingValues = getNavigationBarsHorizontalPaddingValues()
            BeeDriveSnackbarHost(
                modifier = Modifier.padding(
                    start = navigationBarsHorizontalPaddingValues.first,
                    end = navigationBarsHorizontalPaddingValues.second,
                    bottom = bottomPadding
                ),
                snackbarHostState = snackbarHostChannel.snackbarHostState,
                onSnacnbarVisibilityChanged = onSnackbarVisibilityChanged,
                onSnackbarHeightChanged = onSnackbarHeightChanged
            )
        }
    ) { paddingValuesAppScaffold ->
        NavHost(
            navController = nonSaveableNavController,
            startDestination = AppNavItem.Home.screenRoute,
            modifier = Modifier.padding(paddingValuesAppScaffold)
        ) {
            // Start destination. It receives both nav controllers and nearly every view model, and
            // its onItemsSelected is the permission-checked download.
            composable(route = AppNavItem.Home.screenRoute) {
                HomeScreen(
                    appNavController = nonSaveableNavController,
                    homeNavController = hostNavController,
                    appViewModel = appViewModel,
                    lightboxViewModel = lightboxViewModel,
                    fileInfoViewModel = fileInfoViewModel,
                    homeViewModel = homeViewModel,
                    homeMainViewModel = homeMainViewModel,
                    filesViewModel = filesViewModel,
                    allPhotosViewModel = allPhotosViewModel,
                    backupPhotosViewModel = backupPhotosViewModel,
                    settingsViewModel = settingsViewModel,
                    isAppearanceLightSystemBarsState = isAppearanceLightSystemBarsState,
                    selectMergePhotoFileTypeSheetState = selectMergePhotoFileTypeSheetState,
                    onItemsSelected = checkNotificationPermission,
                    onRefresh = onHomeActionClick,
                    onExit = onHomeOtherClick
                )
            }
            composable(
                route = AppNavItem.FileInfo.screenRoute
            ) { backStackEntry ->
                val fileInfoId = backStackEntry.arguments?.getString("file_ID")
                // The screen's content comes from fileInfoViewModel's state, not from the route
                // argument. navigateToFileInfoScreen is handed that view model together with the
                // photo.
                val uiState by fileInfoViewModel.uiFileInfoState.collectAsState()
                FileInfoScreen(
                    uiState = uiState,
                    isAppearanceLightSystemBarsState = isAppearanceLightSystemBarsState,
                    close = {
                        nonSaveableNavController.popBackStack()
                    }
                )
            }
            composable(
                route = AppNavItem.SettingAnalytics.screenRoute
            ) {
                // The analytics, cache and photos-display screens all collect the same
                // settingsViewModel state.
                val uiState by settingsViewModel.uiState.collectAsState()
                SettingAnalyticsScreen(
                    uiState = uiState,
                    onBackClick = {
                        nonSaveableNavController.popBackStack()
                    },
                    onAnalyticsChange = {
                        settingsViewModel.switchAnalyticsSetting()
                    }
                )
            }
            composable(
                route = AppNavItem.SettingBetaProgram.screenRoute
            ) {
                // Both toggles go to betaProgramViewModel, whose uiState also controls the beta
                // dialog drawn below.
                val uiState by betaProgramViewModel.uiState.collectAsState()
                SettingBetaProgramScreen(
                    uiState = uiState,
                    onBackClick = {
                        nonSaveableNavController.popBackStack()
                    },
                    onAutoCheckChanged = {
                        betaProgramViewModel.toggleBetaProgramAllowNotification()
                    },
                    onCheckUpdatesClick = {
                        betaProgramViewModel.checkBetaProgramNow()
                    }
                )
            }
            // Both arguments have defaults, an empty file ID and a visible title, which apply when
            // a navigation leaves them out.
            composable(
                route = AppNavItem.Lightbox.screenRoute,
                arguments = listOf(
                    navArgument("file_ID") { type = NavType.StringType; defaultValue = "" },
                    navArgument("is_title_visible") { type = NavType.BoolType; defaultValue = true },
                )
            ) { backStackEntry ->
                val uiState by lightboxViewModel.uiState.collectAsState()
                // Falls back to true when the entry has no arguments bundle, which matches the
                // declared default.
                val isTitleVisible =
                    backStackEntry.arguments?.getBoolean("is_title_visible") ?: true
                // Keyed on checkNotificationPermission, so the lambda keeps its identity across
                // recompositions and is rebuilt only when that function changes. Each tap wraps
                // one photo in a list for the permission check.
                val clickDownload: (BeePhoto) -> Unit = remember(checkNotificationPermission) {
                    { beePhoto -> checkNotificationPermission(listOf(beePhoto)) }
                }
                // Opening, sharing and snackbars go to appViewModel, and info navigates to file
                // info. Everything else goes to lightboxViewModel. onPageSettled cancels the cache
                // download of the page it receives and all loading-time checks before popping
                // back. onSnackbar clears the lightbox's own snackbar before showing the message
                // through appViewModel, so it appears in the app-level host.
                LightboxScreen(
                    uiState = uiState,
                    showTitle = isTitleVisible,
                    volumeState = volumeState,
                    isAppearanceLightSystemBarsState = isAppearanceLightSystemBarsState,
                    onPageSettled = { lastPagePageToNavigateUp ->
                        lightboxViewModel.cancelDownloadCache(lastPagePageToNavigateUp)
                        lightboxViewModel.cancelAllCheckingLoadingTimes()
                        nonSaveableNavController.popBackStack()
                    },
                    // LightboxScreen hands its bottom bar's Info, Download and Share taps to
                    // onPhotoClick, onVideoClick and onLivePhotoClick, in that order.
                    onPhotoClick = { photo ->
                        navigateToFileInfoScreen(
                            navController = nonSaveableNavController,
                            fileInfoViewModel = fileInfoViewModel,
                            beePhoto = photo
                        )
                    },
                    onVideoClick = clickDownload,
                    onLivePhotoClick = { photo -> appViewModel.shareFiles(listOf(photo)) },
                    onItemChanged = { lastPagePageToNavigateUp, page, item ->
                        val isImmersive = (item is LightboxUiState.Item.Video)
                                || (item is LightboxUiState.Item.LivePhoto)

                        lightboxViewModel.setPage(page)
                        if (lastPagePageToNavigateUp != -1) {
                            // Runs after the new page is set. -1 means there is no earlier page to
                            // release; if 3 is passed while moving to page 4, page 3's cache
                            // download is cancelled.
                            lightboxViewModel.cancelDownloadCache(lastPagePageToNavigateUp)
                        }

                        lightboxViewModel.checkLoadingTime(page)

                        if (isImmersive) {
                            // Only video and live photo items load a video; plain photos skip this
                            // step.
                            lightboxViewModel.loadVideo(page)
                        }

                        if (hostNavController.currentDestination?.route == HomeNavItem.Photos.screenRoute) {
                            // The last-viewed photo is recorded only while the home graph is on
                            // the Photos route, so browsing from other tabs leaves it unchanged.
                            lightboxViewModel.setLastPageBeePhoto(item.photo)
                        }
                    },
                    onPlayWhenReadyChanged = { page, isLoading ->
                        lightboxViewModel.setPhotoLoading(page, isLoading)
                    },
                    onError = { page, exception ->
                        lightboxViewModel.setPlayVideoFailed(page, exception)
                    },
                    onSnackbar = {
                        lightboxViewModel.clearSnackbar()
                        appViewModel.showSnackbar(it)
                    },
                    onItemSelected = { item ->
                        appViewModel.openFile(item.photo)
                    },
                    onOrientationChanged = { lightboxViewModel.showPlayLivePhotoFailedSnackbar(it) },
                    onBack = {
                        lightboxViewModel.dismissMergePhotoBubble()
                    }
                )
            }
            composable(
                route = AppNavItem.SettingCache.screenRoute
            ) {
                val uiState by settingsViewModel.uiState.collectAsState()
                // The selected limit is converted to Long before it reaches the view model.
                SettingCacheScreen(
                    uiState = uiState,
                    onBack = {
                        nonSaveableNavController.popBackStack()
                    },
                    onCacheLimitSelected = { limit ->
                        settingsViewModel.changeCacheLimit(limit.toLong())
                    },
                    onClearCache = {
                        settingsViewModel.clearCache()
                    }
                )
            }
            composable(
                route = AppNavItem.SettingPhotosDisplay.screenRoute
            ) {
                val uiState by settingsViewModel.uiState.collectAsState()
                // Both options call the same setter and differ only in isOriginalFormat.
                SettingPhotosDisplayScreen(
                    uiState = uiState,
                    onBackClick = {
                        nonSaveableNavController.popBackStack()
                    },
                    onOriginalClick = {
                        settingsViewModel.changePhotosDisplayFormat(
                            isOriginalFormat = true
                        )
                    },
                    onOriginalAndCompatibleClick = {
                        settingsViewModel.changePhotosDisplayFormat(
                            isOriginalFormat = false
                        )
                    }
                )
            }
        }
    }
    // Permission dialog
    PermissionNoticeDialog(helper = permissionDialogHelper)

    // Download cache dialog
    val downloadCacheDialogState = appUiState.downloadCacheDialogState
    // appUiState's downloadCacheDialogState drives this dialog; confirm and dismiss go straight to
    // the caller's callbacks.
    DownloadCacheDialog(
        downloadCacheDialogState,
        onDownloadCacheConfirm,
        onDownloadCacheDismiss
    )

    // Draws the state that the permission check writes into notificationDialogState, and reads the
    // same don't-show-again flag from appUiState as that check. Toggling the checkbox is passed to
    // the caller.
    NotificationPermissionDialog(
        dialogState = notificationDialogState,
        isDontShowAgainCheckboxChecked = appUiState.isNotificationDialogDontShowAgainCheckboxChecked,
        setDoNotShowAgain = { onNotificationDontShowAgainChanged(it) }
    )

    //Beta program dialog
    if (betaUiState.settingBetaDialogState != null) {
        // Shown only while settingBetaDialogState is non-null. Confirming opens the beta program
        // with the captured context and then dismisses, so both buttons end with
        // dismissBetaDialog.
        BetaProgramDialog(
            dialogState = betaUiState.settingBetaDialogState!!,
            confirmButtonClick = {
                BetaProgram.openBetaProgram(context)
                betaProgramViewModel.dismissBetaDialog()
            },
            dismissDialogClick = {
                betaProgramViewModel.dismissBetaDialog()
            }
        )
    }

    // The sheet reports the chosen action together with the selected photos.
    SelectMergePhotoFileTypeSheet(
        state = selectMergePhotoFileTypeSheetState,
        onDoAction = { actionType, selectedPhotos ->
            when (actionType) {
                // Download and Share use the same appViewModel calls as the other download and
                // share paths.
                SelectMergePhotoFileTypeState.Action.Download -> appViewModel.downloadFiles(selectedPhotos)
                SelectMergePhotoFileTypeState.Action.Share -> appViewModel.shareFiles(selectedPhotos)
            }
        }
    )

    // Handles the actions pending in appUiState.actionList. The callbacks, in order, send a
    // snackbar into the channel, open the merge-photo sheet and leave selection mode; onUiAction
    // is passed through unchanged.
    handleUiAction(
        appUiState.actionList,
        { snackbarState ->
            snackbarHostChannel.send(snackbarState)
        },
        { state ->
            scope.launch {
                // Launched in the remembered scope, so the callback returns without waiting for
                // the sheet to show.
                selectMergePhotoFileTypeSheetState.show(state)
            }
        },
        {
            // Leave selection mode in whichever list currently has it enabled
            when {
                (filesViewModel.uiState.value as FilesUiState).selectionModeState.isEnable -> {
                    filesViewModel.setSelectionModeEnable(false)
                }
                (allPhotosViewModel.uiState.value as PhotosUiState).selectionModeState.isEnable -> {
                    allPhotosViewModel.setSelectionModeEnable(false)
                }
                else -> {
                    // Backup photos is the fallback and is reset even when its own flag was not
                    // checked. Only the first match in the order files, all photos, backup leaves
                    // selection mode on each action.
                    backupPhotosViewModel.setSelectionModeEnable(false)
                }
            }
        },
        onUiAction
    )
}

/**
 * Wraps Material's SnackbarHost so the caller learns when a snackbar is shown and how tall it is,
 * with the action color taken from LightMode.C6.
 */
@Composable
fun BeeDriveSnackbarHost(
    modifier: Modifier,
    snackbarHostState: SnackbarHostState,
    onSnacnbarVisibilityChanged: (Boolean) -> Unit = {},
    onSnackbarHeightChanged: (Int) -> Unit = {}
) {
    // Height in pixels of the last snackbar laid out. It starts at 0 and is not reset when the
    // snackbar goes away, so it keeps the last measured value.
    var snackbarHeight by remember { mutableStateOf(0) }

    SnackbarHost(
        hostState = snackbarHostState,
        modifier = modifier,
        snackbar = { snackbarData ->
            Snackbar(
                snackbarData = snackbarData,
                modifier = Modifier.onGloballyPositioned { layoutCoordinates ->
                    snackbarHeight = layoutCoordinates.size.height
                },
                actionColor = LightMode.C6,
            )
        }
    )

    // Keyed on the current snackbar data, so visibility is reported whenever a snackbar appears,
    // is replaced or is dismissed; a replacement reports true again.
    LaunchedEffect(snackbarHostState.currentSnackbarData) {
        onSnacnbarVisibilityChanged(snackbarHostState.currentSnackbarData != null)
    }
    // Reports 0 on first composition, then again only when a layout yields a different height; two
    // snackbars of equal height do not fire it twice.
    LaunchedEffect(snackbarHeight) {
        onSnackbarHeightChanged(snackbarHeight)
    }
}
