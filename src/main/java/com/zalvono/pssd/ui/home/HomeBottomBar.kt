/*
 * Chooses the home screen's bottom bar from the UI states of three view models: files, all photos
 * and backup photos. When one of them is in selection mode, that view model, as an ItemSelectable,
 * and its own selection state go to SelectionModeBottomNavigation; otherwise the tab bar is drawn,
 * but only if homeUiState allows it. The tab bar reads the current route from homeNavController to
 * mark the selected item and switches tabs through navigateToNavItemScreen. appNavController,
 * appViewModel and fileInfoViewModel are only passed through to the selection bar.
 */
package com.zalvono.pssd.ui.home

import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.base.AppViewModel
import com.zalvono.pssd.ui.common.selection.ItemSelectable
import com.zalvono.pssd.ui.files.FilesViewModel
import com.zalvono.pssd.ui.files.SelectionModeState
import com.zalvono.pssd.ui.info.FileInfoViewModel
import com.zalvono.pssd.ui.photos.PhotosViewModel

/**
 * Bottom bar of the home screen: the tab bar, or the share/info/download bar while the files list
 * or one of the photos lists is in selection mode. onItemsSelected receives the items to download.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun HomeBottomBar(
    appNavController: NavHostController,
    homeNavController: NavHostController,
    appViewModel: AppViewModel,
    homeViewModel: HomeViewModel,
    allPhotosViewModel: PhotosViewModel,
    backupPhotosViewModel: PhotosViewModel,
    filesViewModel: FilesViewModel,
    homeUiState: HomeUiState,
    fileInfoViewModel: FileInfoViewModel,
    onItemsSelected: (List<Any>) -> Unit,
) {
    // All three states are collected, so entering or leaving selection mode in any of the lists
    // recomposes the bar.
    val filesUiState by filesViewModel.uiState.collectAsState()
    val allPhotosUiState by allPhotosViewModel.uiState.collectAsState()
    val backupPhotosUiState by backupPhotosViewModel.uiState.collectAsState()

    // The first list found in selection mode owns the bar, in the same order AppScreen leaves it.
    val selection: Pair<ItemSelectable<*>, SelectionModeState<*>>? = when {
        // Each pair couples a view model with its own selection state. When several lists are in
        // selection mode at once, the earliest branch here wins.
        filesUiState.selectionModeState.isEnable -> filesViewModel to filesUiState.selectionModeState
        allPhotosUiState.selectionModeState.isEnable -> allPhotosViewModel to allPhotosUiState.selectionModeState
        backupPhotosUiState.selectionModeState.isEnable -> backupPhotosViewModel to backupPhotosUiState.selectionModeState
        else -> null
    }

    // Selection mode takes priority over isBottomBarVisible: the selection bar shows even while
    // the tab bar is hidden.
    if (selection != null) {
        // The unchecked casts to Any rely on each pair coming from the same view model, so the
        // element types of the selectable and the state agree. onItemsSelected is passed on as
        // onNotificationPermissionCheck.
        SelectionModeBottomNavigation(
            appNavController = appNavController,
            appViewModel = appViewModel,
            fileInfoViewModel = fileInfoViewModel,
            itemSelectable = selection.first as ItemSelectable<Any>,
            selectionModeState = selection.second as SelectionModeState<Any>,
            onNotificationPermissionCheck = onItemsSelected
        )
    } else if (homeUiState.isBottomBarVisible) {
        // Reached only with no list in selection mode and the bar marked visible; otherwise
        // nothing is drawn.
        BottomNavigation(
            backgroundColor = LightMode.C18,
            contentColor = LightMode.C1,
            elevation = 0.dp,
        ) {
            // Read as state, so each navigation recomposes the bar and moves the highlight.
            val navBackStack by homeNavController.currentBackStackEntryAsState()
            // A null entry or route matches no item, so no tab is shown as selected.
            val currentRoute = navBackStack?.destination?.route
            homeUiState.bottomNavigationItems.forEach { item ->
                val selected = currentRoute == item.screenRoute
                // Selection is a plain route comparison; a null iconTint becomes
                // Color.Unspecified, which keeps the drawable's own colours.
                BottomNavigationItem(
                    selected = selected,
                    onClick = { navigateToNavItemScreen(homeNavController, item) },
                    icon = {
                        Icon(
                            painter = painterResource(if (selected) item.selectedIcon else item.unselectedIcon),
                            contentDescription = null,
                            tint = item.iconTint ?: Color.Unspecified
                        )
                    },
                    label = { Text(text = stringResource(item.title), style = BeeFont.LF10) },
                    selectedContentColor = LightMode.C1,
                    unselectedContentColor = LightMode.C2
                )
            }
        }
    }
}
