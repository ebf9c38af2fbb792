/*
 * Chooses between two photo view models or UI states based on the nav controller's current route,
 * so callers can hold both and read the one for the shown screen.
 */
package com.zalvono.pssd.extension

import androidx.navigation.NavHostController
import com.zalvono.pssd.ui.navigation.PhotosNavItem
import com.zalvono.pssd.ui.photos.PhotosUiState
import com.zalvono.pssd.ui.photos.PhotosViewModel

fun NavHostController.getCurrentViewModel(
    backupPhotosViewModel: PhotosViewModel,
    allPhotosViewModel: PhotosViewModel,
): PhotosViewModel {
    val currentDestination = this.currentDestination

    // Any route other than Backup, including a null destination, falls back to the all-photos
    // model.
    return when (currentDestination?.route) {
        PhotosNavItem.Backup.screenRoute -> backupPhotosViewModel
        else -> allPhotosViewModel
    }
}

fun NavHostController.getCurrentUiState(
    backupPhotosUiState: PhotosUiState,
    allPhotosUiState: PhotosUiState,
): PhotosUiState {
    val currentDestination = this.currentDestination

    // The default is reversed here: any route other than All, including a null destination, yields
    // the backup state.
    return when (currentDestination?.route) {
        PhotosNavItem.All.screenRoute -> allPhotosUiState
        else -> backupPhotosUiState
    }
}
