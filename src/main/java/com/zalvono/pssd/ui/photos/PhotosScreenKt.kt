package com.zalvono.pssd.ui.photos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.navigation.PhotosNavItem
import kotlin.ranges.IntRange

/**
 * Hosts the Backup and All tabs. Both routes render the same content, each with its own state, and
 * pull-to-refresh on a tab re-selects that tab's type.
 */
@Composable
private fun PhotosNavHost(
    modifier: Modifier = Modifier,
    controller: NavHostController,
    allState: PhotosUiState,
    backupState: PhotosUiState,
    onTypeSelected: (type: PhotosType) -> Unit,
    onGroupClick: (group: PhotosUiState.Item.Group) -> Unit,
    onPhotoClick: (photo: PhotosUiState.Item.Photo) -> Unit,
    onPhotoLongClick: (photo: PhotosUiState.Item.Photo) -> Unit,
    onRangeChange: (visibleRange: IntRange) -> Unit,
    onRefresh: () -> Unit,
    onTimeUnitSelect: (timeUnit: PhotosTimeUnit) -> Unit,
    onBeePhotoClick: (beePhoto: BeePhoto) -> Unit,
    onBack: () -> Unit,
    onSelectionExit: () -> Unit,
) {
    // Backup is the start destination, so it shows until the controller navigates to All.
    NavHost(
        navController = controller,
        startDestination = PhotosNavItem.Backup.screenRoute,
        modifier = modifier
    ) {
        composable(PhotosNavItem.Backup.screenRoute) {
            // Refreshing re-selects PhotosType.Backup rather than calling the shared onRefresh.
            PhotosContent(
                state = backupState,
                onRefresh = { onTypeSelected(PhotosType.Backup) },
                onGroupClick = onGroupClick,
                onPhotoClick = onPhotoClick,
                onPhotoLongClick = onPhotoLongClick,
                onRangeChange = onRangeChange,
                onSelectionExit = onRefresh,
                onTimeUnitSelect = onTimeUnitSelect,
                onBeePhotoClick = onBeePhotoClick,
                onBack = onBack,
                onSelectionBack = onSelectionExit,
            )
        }
        composable(PhotosNavItem.All.screenRoute) {
            PhotosContent(
                state = allState,
                onRefresh = { onTypeSelected(PhotosType.All) },
                onGroupClick = onGroupClick,
                onPhotoClick = onPhotoClick,
                onPhotoLongClick = onPhotoLongClick,
                onRangeChange = onRangeChange,
                onSelectionExit = onRefresh,
                onTimeUnitSelect = onTimeUnitSelect,
                onBeePhotoClick = onBeePhotoClick,
                onBack = onBack,
                onSelectionBack = onSelectionExit,
            )
        }
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun PhotosContent(
    state: PhotosUiState,
    onRefresh: () -> Unit,
    onGroupClick: (group: PhotosUiState.Item.Group) -> Unit,
    onPhotoClick: (photo: PhotosUiState.Item.Photo) -> Unit,
    onPhotoLongClick: (photo: PhotosUiState.Item.Photo) -> Unit,
    onRangeChange: (visibleRange: IntRange) -> Unit,
    onSelectionExit: () -> Unit,
    onTimeUnitSelect: (timeUnit: PhotosTimeUnit) -> Unit,
    onBeePhotoClick: (beePhoto: BeePhoto) -> Unit,
    onBack: () -> Unit,
    onSelectionBack: () -> Unit,
) {
    val refreshing = state.isRefreshing
    // The refreshing flag is read again on every recomposition, so the indicator spins until
    // state.isRefreshing turns false.
    val pullRefreshState = rememberPullRefreshState(refreshing, onRefresh)
    val timeUnitBarState =
        rememberTimeUnitBarState(curr = state.timeUnit, enable = state.selectionModeState.isEnable)
    // The second pullRefresh argument turns the drag gesture off whenever isPullRefreshEnable is
    // false. zIndex(-1f) draws this box beneath its siblings in the parent.
    Box(
        modifier = Modifier
            .zIndex(-1f)
            .fillMaxSize()
            .pullRefresh(pullRefreshState, state.isPullRefreshEnable),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Only HasItems shows the list, but the indicator and time unit bar below are drawn for
        // all three states.
        when (state) {
            is PhotosUiState.NoItem -> NoItemPage()
            is PhotosUiState.Loading -> LoadingPage()
            is PhotosUiState.HasItems -> PhotosList(
                timeUnit = state.timeUnit,
                spanCount = state.spanCount,
                items = state.items,
                scrollListRequest = state.scrollListRequest,
                timeUnitBarState = timeUnitBarState,
                selectionModeState = state.selectionModeState,
                onListScrolling = { cur -> timeUnitBarState.setPhotosListScrolling(cur) },
                onGroupClick = onGroupClick,
                onPhotoClick = onPhotoClick,
                onPhotoLongClick = onPhotoLongClick,
                onRangeChange = onRangeChange,
                onSelectionExit = onSelectionExit,
                onBeePhotoClick = onBeePhotoClick,
                onBack = onBack,
            )
        }

        // Declared after the content, so it draws above the list, placed at top center by the Box
        // alignment.
        PullRefreshIndicator(
            refreshing = state.isRefreshing,
            state = pullRefreshState,
            modifier = Modifier,
        )

        // Declared last, so it stays above the list, pinned 8dp from the bottom.
        TimeUnitBar(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 8.dp),
            state = timeUnitBarState,
            onSelect = onTimeUnitSelect,
        )
    }

    BackHandler(enabled = false) {
        onSelectionBack()
    }
}
