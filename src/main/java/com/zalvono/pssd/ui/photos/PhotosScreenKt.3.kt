package com.zalvono.pssd.ui.photos

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.navigation.NavHostController
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.navigation.PhotosNavItem
import kotlinx.coroutines.flow.distinctUntilChanged

// Helpers that track the middle photo of the list, scroll the list to a target photo and
// bind the navigation adapter to the nav controller.

@Composable
private fun detectListMiddleBeePhotoChanged(
    list: List<PhotosUiState.Item>,
    middleItemIndex: Int?,
    onChanged: (BeePhoto?) -> Unit
) {
    val photo = rememberListMiddleBeePhoto(list, middleItemIndex)
    // The effect restarts whenever the photo changes, so onChanged runs once per new value,
    // including null.
    LaunchedEffect(photo) {
        snapshotFlow { photo }
            .distinctUntilChanged()
            .collect { onChanged(it) }
    }
}

@Composable
private fun rememberListMiddleBeePhoto(list: List<PhotosUiState.Item>, middleItemIndex: Int?): BeePhoto? =
    remember(middleItemIndex) {
        if (middleItemIndex == null) {
            null
        } else {
            findNearestPhotoItemIndex(
                list,
                middleItemIndex
            ).takeIf { it in list.indices }
                ?.let {
                    when (val item = list[it]) {
                        is PhotosUiState.Item.Photo -> item.photo
                        is PhotosUiState.Item.Photos -> (item.items[0] as PhotosUiState.Item.Photo).photo
                        else -> null
                    }
                }
        }
    }

// Walks forward from the target index until a photo item is found; an index outside the
// list gives back the target index itself.
private fun findNearestPhotoItemIndex(
    items: List<PhotosUiState.Item>,
    targetIndex: Int
): Int {
    var targetItem: PhotosUiState.Item.Photo? = null
    var idx = targetIndex
    var tries = 0
    while (targetItem == null) {
        // At most eleven positions, targetIndex through targetIndex + 10, are examined before this
        // throws.
        if (tries > 10) throw IllegalStateException("Can't find middle photo item")
        // If the list ends before a photo is found, the original targetIndex comes back, and the
        // caller then maps that non-photo item to null.
        if (idx !in items.indices) return targetIndex
        when (val item = items[idx]) {
            is PhotosUiState.Item.Photo -> targetItem = item
            is PhotosUiState.Item.Photos -> targetItem = item.items[0] as PhotosUiState.Item.Photo
            else -> idx++
        }
        tries++
    }
    return idx
}

private suspend fun scrollList(
    list: LazyListState,
    items: List<PhotosUiState.Item>,
    targetBeePhoto: BeePhoto,
    containerHeightPx: Float,
    screenHeightPx: Float,
) {
    // The last item holding the target photo wins.
    var targetIndex = -1
    items.forEachIndexed { index, item ->
        when {
            item is PhotosUiState.Item.Photo && item.photo == targetBeePhoto -> targetIndex = index
            item is PhotosUiState.Item.Photos &&
                    targetBeePhoto in item.items.map { (it as PhotosUiState.Item.Photo).photo } -> targetIndex = index
        }
    }
    // When no item holds the target photo, the list stays where it is.
    if (targetIndex == -1) return
    // Negative offset so the target item ends up in the middle of the container.
    list.scrollToItem(
        index = targetIndex,
        scrollOffset = -((containerHeightPx - screenHeightPx).toInt() / 2),
    )
}

@Composable
private fun detectToBindNavAdapter(
    controller: NavHostController,
    adapter: PhotosNavAdapter,
) {
    LaunchedEffect(controller) {
        adapter.setOnNavigate { navItem -> controller.navigate(navItem.screenRoute) }
        adapter.setOnGetNavItem {
            // The result is null when there is no current destination or its route matches neither
            // item.
            controller.currentDestination?.route?.run {
                when (this) {
                    PhotosNavItem.Backup.screenRoute -> PhotosNavItem.Backup
                    PhotosNavItem.All.screenRoute -> PhotosNavItem.All
                    else -> null
                }
            }
        }
    }
}
