/*
 * Builds the home screen. It lays out a Scaffold with the bottom bar and the home navigation host.
 * It also owns the file-menu, sort-menu and BeeDrop modal sheets, the create-folder,
 * cellular-notice, reconnect and organize-photos dialogs, and the BeeDrop mask. Nested
 * destinations never hold sheet state themselves: they get the sheet states and open/close
 * callbacks from here. Every open and close runs on this screen's coroutine scope and state
 * holders. View-model flows are collected as Compose state, so an emission recomposes the screen.
 * User choices go back to the view models as direct calls.
 */
package com.zalvono.pssd.ui.home

import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.FabPosition
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.zalvono.pssd.R
import com.zalvono.pssd.model.UploadFileWay
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.OrganizePhotosDialog
import com.zalvono.pssd.ui.base.AppViewModel
import com.zalvono.pssd.ui.base.SelectMergePhotoFileTypeSheetState
import com.zalvono.pssd.ui.common.CellularBackupNoticeDialog
import com.zalvono.pssd.ui.common.CreateFolderDialog
import com.zalvono.pssd.ui.common.SystemBarsPaddingSurface
import com.zalvono.pssd.ui.common.closeModalBottomSheet
import com.zalvono.pssd.ui.common.openModalBottomSheet
import com.zalvono.pssd.ui.common.rememberBeeDriveDialogState
import com.zalvono.pssd.ui.files.BeeDropMenuSheet
import com.zalvono.pssd.ui.files.BeeDropMenuSheetItem
import com.zalvono.pssd.ui.files.FileMenuSheet
import com.zalvono.pssd.ui.files.FileMenuSheetState
import com.zalvono.pssd.ui.files.FilesViewModel
import com.zalvono.pssd.ui.files.SortMenuSheet
import com.zalvono.pssd.ui.files.SortMenuSheetState
import com.zalvono.pssd.ui.files.closeFileMenu
import com.zalvono.pssd.ui.files.closeSortMenu
import com.zalvono.pssd.ui.files.openFileMenu
import com.zalvono.pssd.ui.files.openSortMenu
import com.zalvono.pssd.ui.homemain.BeeDropAction
import com.zalvono.pssd.ui.homemain.HomeMainViewModel
import com.zalvono.pssd.ui.info.FileInfoViewModel
import com.zalvono.pssd.ui.lightbox.LightboxViewModel
import com.zalvono.pssd.ui.navigation.HomeNavItem
import com.zalvono.pssd.ui.photos.PhotosViewModel
import com.zalvono.pssd.ui.settings.SettingsViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Home screen that combines the home main content with the home bottom navigation bar.
 *
 * Compose scaffold that shows [HomeNavHost] within its content slot and [HomeBottomBar] in its bottomBar slot.
 */
@Composable
fun HomeScreen(
    appNavController: NavHostController,
    homeNavController: NavHostController,
    appViewModel: AppViewModel,
    lightboxViewModel: LightboxViewModel,
    fileInfoViewModel: FileInfoViewModel,
    homeViewModel: HomeViewModel,
    homeMainViewModel: HomeMainViewModel,
    filesViewModel: FilesViewModel,
    allPhotosViewModel: PhotosViewModel,
    backupPhotosViewModel: PhotosViewModel,
    settingsViewModel: SettingsViewModel,
    isAppearanceLightSystemBarsState: MutableState<Boolean>,
    selectMergePhotoFileTypeSheetState: SelectMergePhotoFileTypeSheetState,
    onItemsSelected: (List<Any>) -> Unit = {},
    onRefresh: () -> Unit = {},
    onExit: () -> Unit = {}
) {
    // Tied to this composition, so sheet animations and the delayed navigation started on it are
    // cancelled when HomeScreen leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    val refContentPadding = remember { mutableStateOf(PaddingValues()) }

    // collectAsState makes each emission of these flows trigger a recomposition that reads the new
    // value.
    val appUiState by appViewModel.appUiState.collectAsState()
    val filesUiState by filesViewModel.uiState.collectAsState()
    val homeUiState by homeViewModel.uiState.collectAsState()
    // home main

    val isCellularBackupNoticeDialogShown by homeMainViewModel.isCellularBackupNoticeDialogShownStateFlow.collectAsState()

    // File menu sheet
    val fileMenuSheetModalBottomSheetState =
        rememberModalBottomSheetState(initialValue = ModalBottomSheetValue.Hidden)
    // Starts as Dismissed around the hidden sheet state. openFileMenu and closeFileMenu replace
    // this value, and FileMenuSheet below renders from whatever it currently holds.
    val fileMenuSheetState =
        remember { mutableStateOf<FileMenuSheetState>(FileMenuSheetState.Dismissed(fileMenuSheetModalBottomSheetState)) }

    // Sort menu sheet
    val sortMenuSheetModalBottomSheetState = rememberModalBottomSheetState(
        ModalBottomSheetValue.Hidden,
        skipHalfExpanded = true
    )
    // With skipHalfExpanded set, the sort sheet moves straight between hidden and fully expanded.
    val sortMenuSheetState =
        remember { mutableStateOf<SortMenuSheetState>(SortMenuSheetState.Dismissed(sortMenuSheetModalBottomSheetState)) }
    // Re-read on every recomposition, so it always reflects the rule currently held in
    // filesUiState.
    val currentSortingRule = filesUiState.sortRuleHeaderState.sortingRule
    // Editing copies of the rule that SortMenuSheet changes. They are seeded once here and reset
    // again on each sort-header click, so a change the user abandoned does not show up the next
    // time the sheet opens.
    val selectedSortDir = remember { mutableStateOf(currentSortingRule.dir) }
    val selectedSortType = remember { mutableStateOf(currentSortingRule.type) }

    // BeeDrop menu sheet
    val beeDropSheetState = rememberModalBottomSheetState(
        ModalBottomSheetValue.Hidden
    )
    // create folder
    val isCreateFolderDialogShown = remember { mutableStateOf(false) }

    // When the snackbar is visible the mask is lifted by the snackbar's height. For example, a
    // height of 150 gives a target of IntOffset(0, -150), and hiding the snackbar animates it back
    // to IntOffset.Zero.
    val isSnackbarVisible = appUiState.isSnackbarVisible
    val snackbarHeight = appUiState.snackbarHeight
    val beeDropMaskOffset by animateIntOffsetAsState(
        targetValue = if (isSnackbarVisible) IntOffset(0, -snackbarHeight) else IntOffset.Zero,
        label = "beeDropMaskOffset"
    )
    // Two separate flags choose which text the single organize-photos dialog shows. The effects
    // further down fill in the title and description before showing it.
    val showOrganizePhotosDialog by homeMainViewModel.shouldShowOrganizePhotosDialog.collectAsState()
    val showOrganizePreviousPhotosDialog by homeMainViewModel.shouldShowOrganizePreviousPhotosDialog.collectAsState()
    val organizePhotoDialogTitle = remember { mutableStateOf("") }
    val organizePhotoDialogDesc = remember { mutableStateOf("") }
    // Both string pairs are resolved here because stringResource is composable and cannot be
    // called inside the LaunchedEffect blocks that pick between them.
    val organizePhotoDialogTitleNewVersion = stringResource(R.string.organize_photos_alert_title)
    val organizePhotoDialogDescNewVersion = stringResource(R.string.organize_photos_alert_desc)
    val organizePhotoDialogTitleOldVersion =
        stringResource(R.string.organize_previous_photos_alert_title)
    val organizePhotoDialogDescOldVersion =
        stringResource(R.string.organize_previous_photos_alert_desc)
    // Built from the title and description state, so that one dialog state serves both the new and
    // the previous-photos prompts.
    val organizePhotosDialogState = rememberBeeDriveDialogState(
        title = organizePhotoDialogTitle.value,
        message = organizePhotoDialogDesc.value,
    )
    // The Scaffold and the dialogs are children of this surface. The sheets are declared after it,
    // so they are laid out on top of it.
    SystemBarsPaddingSurface(
        color = LightMode.C18
    ) {
        // The Scaffold measures the bottom bar and passes the space it takes as innerPadding. The
        // navigation host uses that padding so its content is not hidden behind the bar.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            floatingActionButtonPosition = FabPosition.Center,
            bottomBar = {
                HomeBottomBar(
                    appNavController = appNavController,
                    homeNavController = homeNavController,
                    appViewModel = appViewModel,
                    homeViewModel = homeViewModel,
                    allPhotosViewModel = allPhotosViewModel,
                    backupPhotosViewModel = backupPhotosViewModel,
                    filesViewModel = filesViewModel,
                    homeUiState = homeUiState,
                    fileInfoViewModel = fileInfoViewModel,
                    onItemsSelected = onItemsSelected,
                )
            },
        ) { innerPadding ->
            refContentPadding.value = innerPadding
            // Receives every sheet state and open/close callback. Destinations inside this host
            // can only drive the sheets through these lambdas, which act on the state holders and
            // scope of this screen.
            HomeNavHost(
                appNavController = appNavController,
                appViewModel = appViewModel,
                lightboxViewModel = lightboxViewModel,
                homeNavController = homeNavController,
                paddingValues = innerPadding,
                homeViewModel = homeViewModel,
                homeMainViewModel = homeMainViewModel,
                filesViewModel = filesViewModel,
                allPhotosViewModel = allPhotosViewModel,
                backupPhotosViewModel = backupPhotosViewModel,
                settingsViewModel = settingsViewModel,
                fileMenuModalBottomSheetState = fileMenuSheetModalBottomSheetState,
                sortMenuModalBottomSheetState = sortMenuSheetModalBottomSheetState,
                beeDropMenuModalBottomSheetState = beeDropSheetState,
                selectMergePhotoFileTypeSheetState = selectMergePhotoFileTypeSheetState,
                onFileMenuButtonClick = { beeFile ->
                    openFileMenu(
                        coroutineScope,
                        fileMenuSheetState,
                        beeFile
                    )
                },
                onFileMenuClose = {
                    closeFileMenu(
                        coroutineScope,
                        fileMenuSheetState
                    )
                },
                onSortHeaderClick = {
                    selectedSortDir.value = currentSortingRule.dir
                    selectedSortType.value = currentSortingRule.type
                    openSortMenu(
                        coroutineScope, sortMenuSheetState,
                        filesUiState.sortRuleHeaderState.sortingRule,
                    )
                },
                onSortMenuClose = {
                    closeSortMenu(
                        coroutineScope,
                        sortMenuSheetState
                    )
                },
                onBeeDropMenuFloatButtonClick = {
                    openModalBottomSheet(
                        coroutineScope,
                        beeDropSheetState
                    )
                },
                onBeeDropMenuClose = {
                    closeModalBottomSheet(
                        coroutineScope,
                        beeDropSheetState
                    )
                },
                onFocusBackupNoticeDialogGoToClick = onRefresh
            )

        }

        // Shown when the BeeDrop CreateFolder item sets isCreateFolderDialogShown. Whatever the
        // dialog returns is passed straight to filesViewModel.createFolder.
        CreateFolderDialog(isCreateFolderDialogShown) {
            filesViewModel.createFolder(it)
        }
        // Shown only while the reconnect dialog is Dismissed, so the cellular notice and the
        // reconnect dialog are never on screen at the same time.
        if (isCellularBackupNoticeDialogShown &&
            homeMainViewModel.reconnectDialogState.value is ReconnectDialogState.Dismissed
        ) {
            // Both buttons mark the notice as shown in the view model. Only confirm goes on to
            // call onExit.
            CellularBackupNoticeDialog(onDismiss = {
                homeMainViewModel.setCellularBackupNoticeDialogShown()
            }, onConfirm = {
                homeMainViewModel.setCellularBackupNoticeDialogShown()
                onExit()
            })
        }
        // Declared after the Scaffold so it draws above the content. It follows the animated
        // offset to stay clear of the snackbar.
        BeeDropMask(homeMainViewModel, beeDropMaskOffset)

        // None of the buttons dismisses this dialog. Cancel and retry only switch the Shown
        // state's isReconnecting flag, false for cancel and true for retry, and learn-more and
        // settings are handed to the view model.
        ReconnectDialog(
            homeMainViewModel.reconnectDialogState,
            clickLearnMore = {
                homeMainViewModel.clickLearnMore()
            },
            clickSetting = {
                homeMainViewModel.clickSetting()
            },
            clickCancel = {
                homeMainViewModel.reconnectDialogState.value =
                    ReconnectDialogState.Shown(isReconnecting = false)
            },
            clickRetry = {
                homeMainViewModel.reconnectDialogState.value =
                    ReconnectDialogState.Shown(isReconnecting = true)
            }
        )
    }

    // Info closes the menu and navigates only after a delay. Share and download close the menu and
    // then act at once, with the chosen file wrapped in a one-element list.
    FileMenuSheet(
        fileMenuSheetState = fileMenuSheetState,
        onInfoClick = { beeFile ->
            closeFileMenu(coroutineScope, fileMenuSheetState)
            coroutineScope.launch {
                // wait a bit to close menu sheet's animation first
                delay(250)
                // Runs 250 ms after the close request so that the sheet's closing animation is not
                // cut off by the screen change.
                navigateToFileInfoScreen(appNavController, fileInfoViewModel, beeFile)
            }
        },
        onShareClick = { beeFile ->
            closeFileMenu(coroutineScope, fileMenuSheetState)
            appViewModel.shareFiles(listOf(beeFile))
        },
        onDownloadClick = {
            closeFileMenu(coroutineScope, fileMenuSheetState)
            onItemsSelected(listOf(it))
        }
    )
    // The sheet edits selectedSortDir and selectedSortType in place. Only when editing is done is
    // the resulting rule handed to changeSortingRule, which updates filesUiState and so
    // currentSortingRule.
    SortMenuSheet(
        sortMenuSheetState,
        directionState = selectedSortDir,
        typeState = selectedSortType,
        onSortEditingDone = {
            filesViewModel.changeSortingRule(it)
        },
    )
    // Each BeeDrop item either opens the create-folder dialog or sends one picker or camera action
    // to homeMainViewModel.
    BeeDropMenuSheet(beeDropSheetState) { item ->
        val folderFileID = filesViewModel.uiState.value.folderFileID
        when (item) {
            is BeeDropMenuSheetItem.CreateFolder -> isCreateFolderDialogShown.value = true

            is BeeDropMenuSheetItem.UploadFiles -> {
                // All four upload actions share the same flags: no retry of failed tasks, no
                // upload-queue activity, a snackbar, and the current folder as destination. They
                // differ only in which picker or camera they open.
                homeMainViewModel.sendBeeDropAction(
                    BeeDropAction.Action.OpenFilePicker(
                        shouldRetryFailedTask = false,
                        shouldOpenUploadQueueActivity = false,
                        shouldShowSnackbar = true,
                        destinationFolderID = folderFileID,
                        uploadFileWay = UploadFileWay.Upload
                    )
                )
            }


            is BeeDropMenuSheetItem.UploadPhotos -> {

                homeMainViewModel.sendBeeDropAction(
                    BeeDropAction.Action.OpenPhotoPicker(
                        shouldRetryFailedTask = false,
                        shouldOpenUploadQueueActivity = false,
                        shouldShowSnackbar = true,
                        destinationFolderID = folderFileID,
                        uploadFileWay = UploadFileWay.Upload
                    )
                )
            }

            is BeeDropMenuSheetItem.TakePhoto -> {
                // Takes a photo through OpenCamera using the default for isRecording.
                homeMainViewModel.sendBeeDropAction(
                    BeeDropAction.Action.OpenCamera(
                        shouldRetryFailedTask = false,
                        shouldOpenUploadQueueActivity = false,
                        shouldShowSnackbar = true,
                        destinationFolderID = folderFileID,
                        uploadFileWay = UploadFileWay.Upload,
                    )
                )
            }

            is BeeDropMenuSheetItem.Recording -> {
                // Recording reuses OpenCamera and differs from TakePhoto only by isRecording =
                // true.
                homeMainViewModel.sendBeeDropAction(
                    BeeDropAction.Action.OpenCamera(
                        shouldRetryFailedTask = false,
                        shouldOpenUploadQueueActivity = false,
                        shouldShowSnackbar = true,
                        destinationFolderID = folderFileID,
                        uploadFileWay = UploadFileWay.Upload,
                        isRecording = true,
                    )
                )
            }
        }

    }

    // Request light-appearance system bars while the home screen is shown
    LaunchedEffect(isAppearanceLightSystemBarsState) {
        // Keyed on the state object, so it runs once per object and not on each recomposition.
        isAppearanceLightSystemBarsState.value = true
    }
    // Tells the view model about every home route change, with a null route turned into an empty
    // string. Arriving at the home-main route also refreshes its data.
    detectNavDestinationChanged(homeNavController) {
        homeViewModel.updateScreenRoute(it.orEmpty())
        when (it) {
            HomeNavItem.HomeMain.screenRoute -> {
                homeMainViewModel.refreshBeeDriveData()
            }
        }
    }

    // Runs whenever the flag changes and acts only when it is true. It sets the text, shows the
    // dialog, then marks it shown in the view model, which presumably clears the flag and stops it
    // from showing again.
    LaunchedEffect(showOrganizePhotosDialog) {
        if (showOrganizePhotosDialog) {
            organizePhotoDialogTitle.value = organizePhotoDialogTitleNewVersion
            organizePhotoDialogDesc.value = organizePhotoDialogDescNewVersion
            organizePhotosDialogState.show()
            homeMainViewModel.setOrganizePhotosDialogShown()
        }
    }
    // Same sequence as above for the previous-photos prompt. If both flags are true, whichever
    // effect runs last decides the title and description on screen.
    LaunchedEffect(showOrganizePreviousPhotosDialog) {
        if (showOrganizePreviousPhotosDialog) {
            organizePhotoDialogTitle.value = organizePhotoDialogTitleOldVersion
            organizePhotoDialogDesc.value = organizePhotoDialogDescOldVersion
            organizePhotosDialogState.show()
            homeMainViewModel.setOrganizePreviousPhotosDialogShown()
        }
    }
    // Both buttons hide the dialog and show the backup-settings snackbar. Only OK also starts
    // reorganizing the media.
    OrganizePhotosDialog(
        dialogState = organizePhotosDialogState,
        onOKClicked = {
            organizePhotosDialogState.hide()
            homeMainViewModel.showUpdateBackupSettingsSnackBar()
            homeMainViewModel.startReorgMedia()
        },
        onCancelClicked = {
            organizePhotosDialogState.hide()
            homeMainViewModel.showUpdateBackupSettingsSnackBar()
        }
    )
}

/**
 * Reports the route of every destination the [navController] navigates to,
 * removing the listener when it leaves the composition.
 */
@Composable
private fun detectNavDestinationChanged(
    navController: NavHostController,
    onDestinationChanged: (String?) -> Unit
) {
    // Keyed on navController, so a new controller removes the old listener and registers a fresh
    // one. Leaving the composition removes it too, which keeps a listener from outliving this
    // screen.
    DisposableEffect(navController) {
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            onDestinationChanged(destination.route)
        }
        navController.addOnDestinationChangedListener(listener)
        onDispose {
            navController.removeOnDestinationChangedListener(listener)
        }
    }
}
