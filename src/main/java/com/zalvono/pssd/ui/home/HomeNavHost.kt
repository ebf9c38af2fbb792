/*
 * Hosts the home area's nested navigation graph with four destinations (main, photos, files,
 * settings) and connects each screen's events to the shared view models and to the app-level nav
 * controller. Two PhotosViewModel instances, one for all photos and one for backup photos, share
 * one PhotosNavAdapter. Most photo events pick which model to act on by asking the adapter for its
 * current tab, and fall back to all photos. Opening an item always hands the list and starting
 * fileID to the target view model before navigating, so the destination finds its data ready. The
 * public helpers at the end push app routes (navigateToScreen) or switch home tabs with saved and
 * restored back stack state (navigateToNavItemScreen).
 */
package com.zalvono.pssd.ui.home

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.zalvono.pssd.extension.launchOnMainWithDelay
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.base.AppViewModel
import com.zalvono.pssd.ui.base.SelectMergePhotoFileTypeSheetState
import com.zalvono.pssd.ui.files.FilesScreen
import com.zalvono.pssd.ui.files.FilesViewModel
import com.zalvono.pssd.ui.homemain.HomeMainScreen
import com.zalvono.pssd.ui.homemain.HomeMainViewModel
import com.zalvono.pssd.ui.info.FileInfoViewModel
import com.zalvono.pssd.ui.lightbox.LightboxViewModel
import com.zalvono.pssd.ui.navigation.AppNavItem
import com.zalvono.pssd.ui.navigation.HomeNavItem
import com.zalvono.pssd.ui.navigation.NavItem
import com.zalvono.pssd.ui.navigation.PhotosNavItem
import com.zalvono.pssd.ui.photos.PhotosNavAdapter
import com.zalvono.pssd.ui.photos.PhotosScreen
import com.zalvono.pssd.ui.photos.PhotosTimeUnit
import com.zalvono.pssd.ui.photos.PhotosType
import com.zalvono.pssd.ui.photos.PhotosUiState
import com.zalvono.pssd.ui.photos.PhotosViewModel
import com.zalvono.pssd.ui.settings.SettingsScreen
import com.zalvono.pssd.ui.settings.SettingsViewModel
import com.zalvono.pssd.util.Utils
import com.zalvono.sylibx.ui.documents.util.ContactSupportUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only HomeMain and Photos receive the shared adapter and the outer coroutine scope. This lets the
 * main screen's backup row move to Photos and then switch that screen's tab.
 */
@Composable
fun HomeNavHost(
    appNavController: NavHostController,
    appViewModel: AppViewModel,
    lightboxViewModel: LightboxViewModel,
    homeNavController: NavHostController,
    paddingValues: PaddingValues,

    homeViewModel: HomeViewModel,
    homeMainViewModel: HomeMainViewModel,
    filesViewModel: FilesViewModel,
    allPhotosViewModel: PhotosViewModel,
    backupPhotosViewModel: PhotosViewModel,
    settingsViewModel: SettingsViewModel,

    fileMenuModalBottomSheetState: ModalBottomSheetState,
    sortMenuModalBottomSheetState: ModalBottomSheetState,
    beeDropMenuModalBottomSheetState: ModalBottomSheetState,
    selectMergePhotoFileTypeSheetState: SelectMergePhotoFileTypeSheetState,

    onFileMenuButtonClick: (BeeFile) -> Unit,
    onFileMenuClose: () -> Unit,
    onSortHeaderClick: () -> Unit,
    onSortMenuClose: () -> Unit,
    onBeeDropMenuFloatButtonClick: () -> Unit,
    onBeeDropMenuClose: () -> Unit,
    onFocusBackupNoticeDialogGoToClick: () -> Unit,
) {
    // Remembered so the same adapter survives recomposition. Because both the HomeMain and Photos
    // destinations receive this one instance, navigateToPhotosBackupPage can read and change the
    // tab that PhotosScreen shows.
    val adapter = remember { PhotosNavAdapter() }
    // Taken from HomeNavHost, not from inside the HomeMain destination. The delayed tab switch
    // started from HomeMain therefore keeps running after HomeMain leaves composition when Photos
    // is shown.
    val coroutineScope = rememberCoroutineScope()

    // Only the bottom inset of paddingValues is applied. The nested graph opens on HomeMain.
    NavHost(
        modifier = Modifier.padding(bottom = paddingValues.calculateBottomPadding()),
        navController = homeNavController,
        startDestination = HomeNavItem.HomeMain.screenRoute,
    ) {
        // The home landing destination. Its backup row jumps to the Photos destination on the
        // Backup tab.
        composable(HomeNavItem.HomeMain.screenRoute) {
            HomeMainContent(
                appViewModel = appViewModel,
                homeMainViewModel = homeMainViewModel,
                onFocusBackupNoticeDialogGoToClick = onFocusBackupNoticeDialogGoToClick,
                coroutineScope = coroutineScope,
                homeNavController = homeNavController,
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
            )
        }

        // Both photo view models are passed in because the tab decides, at event time, which one
        // handles each event.
        composable(HomeNavItem.Photos.screenRoute) {
            PhotosContent(
                allPhotosViewModel = allPhotosViewModel,
                backupPhotosViewModel = backupPhotosViewModel,
                adapter = adapter,
                homeMainViewModel = homeMainViewModel,
                selectMergePhotoFileTypeSheetState = selectMergePhotoFileTypeSheetState,
                homeNavController = homeNavController,
                appNavController = appNavController,
                lightboxViewModel = lightboxViewModel,
                appViewModel = appViewModel,
            )
        }

        // The three sheet states are passed in so that back presses close an open sheet before
        // they leave the files screen.
        composable(HomeNavItem.MyFile.screenRoute) {
            FilesContent(
                filesViewModel = filesViewModel,
                appViewModel = appViewModel,
                onFileMenuButtonClick = onFileMenuButtonClick,
                onSortHeaderClick = onSortHeaderClick,
                onBeeDropMenuFloatButtonClick = onBeeDropMenuFloatButtonClick,
                fileMenuSheetState = fileMenuModalBottomSheetState,
                onFileMenuClose = onFileMenuClose,
                sortMenuSheetState = sortMenuModalBottomSheetState,
                onSortMenuClose = onSortMenuClose,
                beeDropMenuSheetState = beeDropMenuModalBottomSheetState,
                onBeeDropMenuClose = onBeeDropMenuClose,
                homeNavController = homeNavController,
                appNavController = appNavController,
                lightboxViewModel = lightboxViewModel,
            )
        }

        // Settings sub-pages open on the app controller, not on homeNavController, so they appear
        // outside the home graph.
        composable(HomeNavItem.Settings.screenRoute) {
            // Read here so the URL-opening and log callbacks below capture a Context from this
            // composition.
            val context = LocalContext.current
            // Cache management refreshes the usage figure before it navigates, so the cache screen
            // opens with a current value. Help, support and privacy open external pages through
            // Utils.openUrl. A version click is passed to checkToEnableLogSetting, and a log click
            // leaves for the app log activity.
            SettingsScreen(
                uiState = settingsViewModel.uiState.collectAsState().value,
                onUnpairClick = {
                    settingsViewModel.unpair()
                },
                onPhotosDisplayClick = {
                    navigateToScreen(
                        navController = appNavController,
                        routeName = AppNavItem.SettingPhotosDisplay.screenRoute,
                    )
                },
                onCacheManagementClick = {
                    settingsViewModel.refreshCacheUsage()
                    navigateToScreen(
                        navController = appNavController,
                        routeName = AppNavItem.SettingCache.screenRoute,
                    )
                },
                onAnalyticsClick = {
                    navigateToScreen(
                        navController = appNavController,
                        routeName = AppNavItem.SettingAnalytics.screenRoute,
                    )
                },
                onHelpClick = {
                    Utils.openUrl(context, "https://help.example/bdhelp")
                },
                onSupportGlobalClick = {
                    Utils.openUrl(context, ContactSupportUtil.Region.GLOBAL.getUrl())
                },
                onSupportChinaClick = {
                    Utils.openUrl(context, ContactSupportUtil.Region.CHINA.getUrl())
                },
                onPrivacyClick = {
                    Utils.openUrl(context, "https://vendor.example/company/legal/privacy")
                },
                onBetaProgramClick = {
                    navigateToScreen(
                        navController = appNavController,
                        routeName = AppNavItem.SettingBetaProgram.screenRoute,
                    )
                },
                onVersionClick = {
                    settingsViewModel.checkToEnableLogSetting()
                },
                onLogClick = {
                    navigateToAppLog(context, settingsViewModel)
                },
            )
        }
    }
}

/**
 * Lifts the drop button by the snackbar height while the app snackbar shows. It sends the backup
 * row click through navigateToPhotosBackupPage.
 */
@Composable
private fun HomeMainContent(
    appViewModel: AppViewModel,
    homeMainViewModel: HomeMainViewModel,
    onFocusBackupNoticeDialogGoToClick: () -> Unit,
    coroutineScope: CoroutineScope,
    homeNavController: NavHostController,
    adapter: PhotosNavAdapter,
    backupPhotosViewModel: PhotosViewModel,
) {
    // Collected with delegation, so a change in snackbar visibility or height recomposes this
    // screen and moves the button.
    val appUiState by appViewModel.appUiState.collectAsState()

    HomeMainScreen(
        homeMainViewModel = homeMainViewModel,
        beeDropRaised = appUiState.isSnackbarVisible,
        beeDropOffsetY = appUiState.snackbarHeight,
        onFocusBackupNoticeDialogGoToClick = onFocusBackupNoticeDialogGoToClick,
        onBackupPicturesRowClick = {
            navigateToPhotosBackupPage(
                coroutineScope = coroutineScope,
                homeNavController = homeNavController,
                photosNavAdapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
            )
        },
    )

    // Written on every composition of this destination. PhotosContent writes false, so the upload
    // button shows while HomeMain is the destination composing, and whichever of the two composes
    // last sets the value.
    homeMainViewModel.uploadButtonVisibility.value = true
}

/**
 * Routes every PhotosScreen event to the view model of the active tab, or to the lightbox, the
 * home graph or the app snackbar.
 */
@Composable
private fun PhotosContent(
    allPhotosViewModel: PhotosViewModel,
    backupPhotosViewModel: PhotosViewModel,
    adapter: PhotosNavAdapter,

    homeMainViewModel: HomeMainViewModel,
    selectMergePhotoFileTypeSheetState: SelectMergePhotoFileTypeSheetState,
    homeNavController: NavHostController,
    appNavController: NavHostController,
    lightboxViewModel: LightboxViewModel,
    appViewModel: AppViewModel,
) {
    // Local scope, used only to hide the merge file type sheet from the back handler.
    val coroutineScope = rememberCoroutineScope()
    // Both states are collected whatever the tab, so PhotosScreen can draw either one and
    // onPhotoItemClick can pick the matching snapshot.
    val allPhotosUiState by allPhotosViewModel.uiState.collectAsState()
    val backupPhotosUiState by backupPhotosViewModel.uiState.collectAsState()
    // The last photo reported through onBeePhotoSelected, kept across recompositions. A time unit
    // change scrolls to it so the view stays near the same photo. Before any report it is null,
    // and scrollList receives null.
    var anchorPhoto by remember { mutableStateOf<BeePhoto?>(null) }

    // Callbacks resolve the model through getCurrentViewModel when they fire, so they follow tab
    // switches without recomposing. onEnter scrolls to the photo the lightbox last showed, but
    // only when getAndResetLastPageBeePhoto returns one. onSnackbarShown passes the snackbar to
    // AppViewModel and then clears it in the photos model.
    PhotosScreen(
        navAdapter = adapter,
        allPhotosUiState = allPhotosUiState,
        backupPhotosUiState = backupPhotosUiState,

        onNavigationClick = {
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )
            val currentUiState = currentViewModel.uiState.value

            when {
                // Back priority: first the merge sheet, then selection mode, then HomeMain. For
                // example, with the sheet open in selection mode, the first back hides the sheet,
                // the second leaves selection, and the third returns home.
                selectMergePhotoFileTypeSheetState.sheetState.isVisible -> {
                    // hide() suspends while the sheet animates, so it has to run in a coroutine.
                    coroutineScope.launch { selectMergePhotoFileTypeSheetState.hide() }
                }

                // Reads uiState.value at click time instead of the collected snapshot, so it sees
                // the state of the model chosen just above.
                currentUiState.selectionModeState.isEnable -> {
                    currentViewModel.setSelectionModeEnable(isEnable = false)
                }

                else -> navigateToNavItemScreen(
                    navController = homeNavController,
                    item = HomeNavItem.HomeMain,
                )
            }
        },

        onPhotosTypeSelected = { photosType ->
            refreshPhotos(
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
                photosType = photosType,
            )
        },

        onGroupClick = { item ->
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )

            currentViewModel.groupSelectItems(selectionRange = item.selectionRange)
        },

        onPhotoClick = { item ->
            onPhotoItemClick(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
                navController = appNavController,
                lightboxViewModel = lightboxViewModel,
                backupPhotosUiState = backupPhotosUiState,
                allPhotosUiState = allPhotosUiState,
                item = item,
            )
        },

        onPhotoLongClick = { item ->
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )

            if (currentViewModel.timeUnit != PhotosTimeUnit.Year) {
                // A long press in Year view does nothing. In other units it turns on selection
                // mode and then toggles the pressed photo, so that photo starts out selected.
                currentViewModel.setSelectionModeEnable(isEnable = true)
                currentViewModel.selectOrUnselectItem(item.photo)
            }
        },

        onRangeSelected = { selectionRange ->
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )

            currentViewModel.scrollSelectItems(selectionRange)
        },

        onSearchClick = {
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )

            currentViewModel.clearPreviousScrollSelectSelectionRange()
        },

        onTimeUnitSelected = { timeUnit ->
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )

            currentViewModel.changeTimeUnit(timeUnit)
            currentViewModel.scrollList(anchorPhoto)
        },

        onBeePhotoSelected = { photo ->
            anchorPhoto = photo
        },

        onSelectClick = {
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )

            currentViewModel.clearScrollListRequest()
        },

        onShareClick = {
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )

            currentViewModel.setSelectionModeEnable(isEnable = false)
        },

        onDeleteClick = {
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )

            currentViewModel.selectAllItems()
        },

        onDownloadClick = {
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )

            currentViewModel.deselectAllItems()
        },

        onEnter = {
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )
            lightboxViewModel.getAndResetLastPageBeePhoto()?.let { andResetLastPageBeePhoto ->
                currentViewModel.scrollList(andResetLastPageBeePhoto)
            }
        },

        onSnackbarShown = { snackbarUiState ->
            appViewModel.showSnackbar(snackbarUiState)
            val currentViewModel = getCurrentViewModel(
                adapter = adapter,
                backupPhotosViewModel = backupPhotosViewModel,
                allPhotosViewModel = allPhotosViewModel,
            )
            currentViewModel.clearSnackbar()
        },
    )

    // The counterpart of the write in HomeMainContent: the upload button is hidden while Photos
    // composes.
    homeMainViewModel.uploadButtonVisibility.value = false
}

/**
 * Connects FilesScreen events to FilesViewModel. Snackbar state comes from AppViewModel and moves
 * the floating button.
 */
@Composable
private fun FilesContent(
    filesViewModel: FilesViewModel,
    appViewModel: AppViewModel,
    onFileMenuButtonClick: (BeeFile) -> Unit,
    onSortHeaderClick: () -> Unit,
    onBeeDropMenuFloatButtonClick: () -> Unit,
    fileMenuSheetState: ModalBottomSheetState,
    onFileMenuClose: () -> Unit,
    sortMenuSheetState: ModalBottomSheetState,
    onSortMenuClose: () -> Unit,
    beeDropMenuSheetState: ModalBottomSheetState,
    onBeeDropMenuClose: () -> Unit,
    homeNavController: NavHostController,
    appNavController: NavHostController,
    lightboxViewModel: LightboxViewModel,
) {
    // Collected with delegation. The back and click lambdas read filesUiState as it was at their
    // last composition.
    val filesUiState by filesViewModel.uiState.collectAsState()
    // Only the snackbar visibility and height from this state are used here, to shift the FAB.
    val appUiState by appViewModel.appUiState.collectAsState()

    FilesScreen(
        uiState = filesUiState,
        isFabShifted = appUiState.isSnackbarVisible,
        fabShift = appUiState.snackbarHeight,
        onBackClick = {
            when {
                // Back priority runs top to bottom: file menu, sort menu, drop menu, selection
                // mode, then parent folder, and finally HomeMain. Example: two folders deep with
                // nothing open, two back presses climb to the first folder, and a third goes home
                // once hasPreviousFolder is false.
                fileMenuSheetState.isVisible -> onFileMenuClose()
                sortMenuSheetState.isVisible -> onSortMenuClose()
                beeDropMenuSheetState.isVisible -> onBeeDropMenuClose()
                filesUiState.selectionModeState.isEnable -> filesViewModel.setSelectionModeEnable(
                    isEnable = false
                )
                // Moves up one folder level instead of leaving the screen while there is a parent
                // to return to.
                filesUiState.hasPreviousFolder -> filesViewModel.backToPreviousFolder()
                else -> navigateToNavItemScreen(
                    navController = homeNavController,
                    item = HomeNavItem.HomeMain
                )
            }
        },
        onFolderClick = { folderItem ->
            filesViewModel.goToFolder(beeFile = folderItem.beeFile)
        },
        onFileLongClick = { fileItem ->
            filesViewModel.setSelectionModeEnable(isEnable = true)
            filesViewModel.selectOrUnselectItem(fileItem.beeFile)
        },
        onFileClick = { fileItem ->
            if (filesUiState.selectionModeState.isEnable) {
                // In selection mode a tap only toggles the file. It never opens it.
                filesViewModel.selectOrUnselectItem(fileItem.beeFile)
            } else {
                // Outside selection mode the file opens in the way its openWay names.
                clickFile(
                    beeFile = fileItem.beeFile,
                    appNavController = appNavController,
                    lightboxViewModel = lightboxViewModel,
                    filesViewModel = filesViewModel,
                    appViewModel = appViewModel
                )
            }
        },
        onSelectionClose = {
            filesViewModel.setSelectionModeEnable(isEnable = false)
        },
        onSelectionAll = {
            filesViewModel.selectAllItems()
        },
        onSelectionDelete = {
            filesViewModel.deselectAllItems()
        },
        onRetryClick = {
            filesViewModel.loadMore()
        },
        onRefresh = {
            filesViewModel.refreshList()
        },
        onBeeFileClick = onFileMenuButtonClick,
        onSortClick = onSortHeaderClick,
        onAddClick = onBeeDropMenuFloatButtonClick,
        onSnackbarEvent = { snackbarUiState ->
            appViewModel.showSnackbar(snackbarUiState)
            filesViewModel.clearSnackbar()
        },
    )
}

/**
 * Picks the model for the tab the adapter reports. A null current item or any route other than
 * Backup gives allPhotosViewModel. For example, before the adapter reports a tab, events go to all
 * photos.
 */
private fun getCurrentViewModel(
    adapter: PhotosNavAdapter,
    backupPhotosViewModel: PhotosViewModel,
    allPhotosViewModel: PhotosViewModel,
): PhotosViewModel {
    // Compares screenRoute strings, not item identity, so any nav item carrying the Backup route
    // selects the backup model.
    return when (adapter.getCurrentNavItem()?.screenRoute) {
        PhotosNavItem.Backup.screenRoute -> backupPhotosViewModel
        else -> allPhotosViewModel
    }
}

/**
 * Same tab rule as getCurrentViewModel, applied to the state snapshots the caller passes in
 * instead of to live models.
 */
private fun getCurrentUiState(
    adapter: PhotosNavAdapter,
    backupPhotosUiState: PhotosUiState,
    allPhotosUiState: PhotosUiState,
): PhotosUiState {
    return when (adapter.getCurrentNavItem()?.screenRoute) {
        PhotosNavItem.Backup.screenRoute -> backupPhotosUiState
        else -> allPhotosUiState
    }
}

/**
 * Opens the lightbox over a photo list. The list and the starting fileID must be set on
 * lightboxViewModel before navigation, so the lightbox can find its first page when it opens.
 */
private fun navigateToLightboxScreenByBeePhoto(
    navController: NavController,
    lightboxViewModel: LightboxViewModel,
    photoList: List<BeePhoto>,
    fileID: String,
    isTitleVisible: Boolean,
) {
    // The route carries the fileID and the title flag as arguments. Callers from the photos grid
    // pass false.
    val destinationRoute = AppNavItem.Lightbox.getDestinationRoute(fileID, isTitleVisible)
    lightboxViewModel.setPhotoList(photoList)
    lightboxViewModel.setInitialPageFileID(fileID)
    // Goes through navigateToScreen with no pop-up route, so the lightbox is pushed on top of the
    // current app destination.
    navigateToScreen(navController, destinationRoute)
}

/**
 * The BeeFile version of the lightbox opener, following the same order: set the list, set the
 * initial fileID, then navigate.
 */
private fun navigateToLightboxScreenByBeeFile(
    navController: NavController,
    lightboxViewModel: LightboxViewModel,
    fileList: List<BeeFile>,
    fileID: String,
    isTitleVisible: Boolean,
) {
    // The files screen always calls this with isTitleVisible true.
    val destinationRoute = AppNavItem.Lightbox.getDestinationRoute(fileID, isTitleVisible)
    lightboxViewModel.setFileList(fileList)
    lightboxViewModel.setInitialPageFileID(fileID)
    navigateToScreen(navController, destinationRoute)
}

/**
 * Dispatches a tap on a file (not in selection mode) by its openWay.
 */
private fun clickFile(
    beeFile: BeeFile,
    appNavController: NavHostController,
    lightboxViewModel: LightboxViewModel,
    filesViewModel: FilesViewModel,
    appViewModel: AppViewModel,
) {
    when (beeFile.openWay) {
        BeeFile.OpenWay.ThirdParty -> {
            // Opening in another app is left to AppViewModel.openFile.
            appViewModel.openFile(beeFile)
        }

        BeeFile.OpenWay.Lightbox -> {
            // The lightbox gets the list from filesViewModel.getLightboxFileList rather than the
            // whole folder listing, and starts at the tapped file's ID.
            navigateToLightboxScreenByBeeFile(
                navController = appNavController,
                lightboxViewModel = lightboxViewModel,
                fileList = filesViewModel.getLightboxFileList(),
                fileID = beeFile.fileID,
                isTitleVisible = true,
            )
        }

        BeeFile.OpenWay.GoToFolder -> {}
    }
}

/**
 * True only when the app controller's current destination route equals the FileInfo screen route.
 * A null current destination gives false.
 */
fun isFileInfoScreen(appNavController: NavHostController): Boolean {
    return appNavController.currentDestination?.route == AppNavItem.FileInfo.screenRoute
}

/**
 * Pushes routeName. An empty popUpRouteName (the default) pops nothing. Otherwise the stack is
 * popped up to and including that route before the push.
 */
fun navigateToScreen(
    navController: NavController,
    routeName: String,
    popUpRouteName: String = "",
) {
    navController.navigate(routeName) {
        if (popUpRouteName.isNotEmpty()) {
            // inclusive = true removes popUpRouteName itself as well, so the new route takes its
            // place.
            popUpTo(popUpRouteName) { inclusive = true }
        }
        navController.graph.startDestinationRoute
        // Restore state when re-selecting a previously selected item
        restoreState = true
    }
}

/**
 * Switches like a bottom bar. It pops to the graph's start destination and saves the popped state,
 * keeps a single copy of the target, and restores any state saved for it. Example: HomeMain, then
 * Photos, then MyFile leaves the stack as HomeMain, MyFile, and returning to Photos restores its
 * saved state.
 */
fun navigateToNavItemScreen(
    navController: NavController,
    item: NavItem,
) {
    // If the graph reports no start route, nothing is popped and only the single-top and restore
    // flags apply.
    navController.navigate(item.screenRoute) {
        // Pop up to the start destination of the graph
        navController.graph.startDestinationRoute?.let { startDestinationRoute ->
            popUpTo(startDestinationRoute) { saveState = true }
        }
        // Avoid multiple copies of the same destination when
        // re-selecting the same item
        launchSingleTop = true
        // Restore state when re-selecting a previously selected item
        restoreState = true
    }
}

/**
 * Chooses the overload by the runtime type of data, so callers holding Any can open file info for
 * either model type.
 */
fun navigateToFileInfoScreen(
    navController: NavController,
    fileInfoViewModel: FileInfoViewModel,
    data: Any,
) {
    when (data) {
        is BeeFile -> {
            navigateToFileInfoScreen(
                navController = navController,
                fileInfoViewModel = fileInfoViewModel,
                beeFile = data
            )
        }

        is BeePhoto -> {
            navigateToFileInfoScreen(
                navController = navController,
                fileInfoViewModel = fileInfoViewModel,
                beePhoto = data
            )
        }

        else -> {
            // Any value that is neither a BeeFile nor a BeePhoto, null included, ends here with an
            // IllegalArgumentException.
            throw IllegalArgumentException("data is not BeeFile or BeePhoto")
        }
    }
}

/**
 * A BeeFile already carries its details, so they are set directly on the view model before
 * navigating.
 */
fun navigateToFileInfoScreen(
    navController: NavController,
    fileInfoViewModel: FileInfoViewModel,
    beeFile: BeeFile,
) {
    // The route is keyed by fileID, the same ID the lightbox routes use.
    val destinationRoute = AppNavItem.FileInfo.getDestinationRoute(fileID = beeFile.fileID)
    fileInfoViewModel.setFileInfo(beeFile = beeFile)
    navigateToScreen(navController = navController, routeName = destinationRoute)
}

/**
 * A BeePhoto's details are loaded through loadFileInfo instead of set directly. The navigation
 * still follows immediately after.
 */
fun navigateToFileInfoScreen(
    navController: NavController,
    fileInfoViewModel: FileInfoViewModel,
    beePhoto: BeePhoto,
) {
    val destinationRoute = AppNavItem.FileInfo.getDestinationRoute(fileID = beePhoto.fileID)
    fileInfoViewModel.loadFileInfo(beePhoto)
    navigateToScreen(navController = navController, routeName = destinationRoute)
}

/**
 * Handles a tap on a photo cell: toggle it in selection mode, zoom in from Year view, or otherwise
 * open the lightbox at that photo.
 */
private fun onPhotoItemClick(
    adapter: PhotosNavAdapter,
    backupPhotosViewModel: PhotosViewModel,
    allPhotosViewModel: PhotosViewModel,
    navController: NavHostController,
    lightboxViewModel: LightboxViewModel,
    backupPhotosUiState: PhotosUiState,
    allPhotosUiState: PhotosUiState,
    item: PhotosUiState.Item.Photo,
) {
    val currentViewModel = getCurrentViewModel(
        adapter = adapter,
        backupPhotosViewModel = backupPhotosViewModel,
        allPhotosViewModel = allPhotosViewModel,
    )
    // Uses the collected snapshots passed in from composition to read selection mode, while the
    // actions below go to the live model picked above.
    val currentUiState = getCurrentUiState(
        adapter = adapter,
        backupPhotosUiState = backupPhotosUiState,
        allPhotosUiState = allPhotosUiState,
    )
    val selectionModeState = currentUiState.selectionModeState

    when {
        // In selection mode a tap only toggles the photo, whatever the time unit.
        selectionModeState.isEnable -> {
            currentViewModel.selectOrUnselectItem(item.photo)
        }

        else -> {
            // Year cells do not open the lightbox. For example, a tap in Year view switches to
            // Month and scrolls to the tapped photo, and the next tap opens it.
            when (currentViewModel.timeUnit) {
                PhotosTimeUnit.Year -> {
                    currentViewModel.changeTimeUnit(PhotosTimeUnit.Month)
                    // Scrolls after changeTimeUnit, so the scroll target is placed in the Month
                    // layout.
                    currentViewModel.scrollList(scrollTarget = item.photo)
                }

                else -> {
                    // The lightbox receives the current model's full photo list and starts at the
                    // tapped photo, with the title hidden.
                    navigateToLightboxScreenByBeePhoto(
                        navController = navController,
                        lightboxViewModel = lightboxViewModel,
                        photoList = currentViewModel.getPhotoList(),
                        fileID = item.photo.fileID,
                        isTitleVisible = false,
                    )
                }
            }
        }
    }
}

/**
 * Sends HomeMain's backup row to the Photos destination on the Backup tab, and refreshes the
 * backup list.
 */
private fun navigateToPhotosBackupPage(
    coroutineScope: CoroutineScope,
    homeNavController: NavHostController,
    photosNavAdapter: PhotosNavAdapter,
    backupPhotosViewModel: PhotosViewModel,
) {
    // Switches the home graph to Photos first, so that PhotosScreen composes with the shared
    // adapter.
    navigateToNavItemScreen(homeNavController, HomeNavItem.Photos)
    // Reads the adapter's tab as it was before Photos recomposes. Only when it reports All is a
    // switch scheduled. Backup, or a null current item, gets none.
    when (photosNavAdapter.getCurrentNavItem()?.screenRoute) {
        PhotosNavItem.All.screenRoute -> {
            // Wait for All navigation to complete,
            // then directly navigate to Backup
            coroutineScope
                .launchOnMainWithDelay(timeMillis = 200) {
                    // Runs on the main thread 200 ms after launch, inside the outer scope passed
                    // from HomeNavHost.
                    photosNavAdapter.navigate(PhotosNavItem.Backup)
                }
        }

        else -> {}
    }
    // Called on every run, whether or not the tab switch was scheduled, so the backup list reloads
    // each time this path runs.
    backupPhotosViewModel.refreshList()
}

/**
 * Refreshes only the model that matches the chosen type. The when covers both PhotosType values.
 */
private fun refreshPhotos(
    backupPhotosViewModel: PhotosViewModel,
    allPhotosViewModel: PhotosViewModel,
    photosType: PhotosType,
) {
    when (photosType) {
        PhotosType.All -> {
            allPhotosViewModel.refreshList()
        }

        PhotosType.Backup -> {
            backupPhotosViewModel.refreshList()
        }
    }
}

/**
 * Opens the app log activity and passes it the URL that the settings model returns.
 */
private fun navigateToAppLog(
    context: Context,
    model: SettingsViewModel,
) {
    Utils.navigateToAppLogMainActivity(context, model.getSynoURL())
}
