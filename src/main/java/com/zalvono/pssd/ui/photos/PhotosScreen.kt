package com.zalvono.pssd.ui.photos

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import com.zalvono.pssd.extension.getCurrentUiState
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.detectToShowSnackbar
import com.zalvono.pssd.ui.common.rememberRecompositionHandle

private val PHOTOS_NAVIGATION_HEIGHT_DP = 48.dp
private val PHOTOS_TITLE_HEIGHT_DP = 56.dp
private const val SCROLLING_SLOWLY_THRESHOLD = 150f

@Composable
fun PhotosScreen(
    navAdapter: PhotosNavAdapter,
    allPhotosUiState: PhotosUiState,
    backupPhotosUiState: PhotosUiState,
    onNavigationClick: () -> Unit = {},
    onPhotosTypeSelected: (PhotosType) -> Unit = {},
    onGroupClick: (PhotosUiState.Item.Group) -> Unit = {},
    onPhotoClick: (PhotosUiState.Item.Photo) -> Unit = {},
    onPhotoLongClick: (PhotosUiState.Item.Photo) -> Unit = {},
    onRangeSelected: (IntRange) -> Unit = {},
    onSearchClick: () -> Unit = {},
    onTimeUnitSelected: (PhotosTimeUnit) -> Unit = {},
    onBeePhotoSelected: (BeePhoto) -> Unit = {},
    onSelectClick: () -> Unit = {},
    onShareClick: () -> Unit = {},
    onDeleteClick: () -> Unit = {},
    onDownloadClick: () -> Unit = {},
    onEnter: () -> Unit = {},
    onExit: () -> Unit = {},
    onSnackbarShown: (SnackbarState) -> Unit = {},
) {
    // The top bar and the nav host share this controller, so the bar always follows the
    // destination the host shows.
    val navController = rememberNavController()
    val uiState =
        navController.getCurrentUiState(backupPhotosUiState, allPhotosUiState)

    // The top app bar only reacts to scrolling when the current screen allows it.
    val navigationScrollable = uiState.isNavigationScrollable()
    // canScroll reads the value computed in this composition, so a destination change takes effect
    // after recomposition.
    val navEnterAlwaysScrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior(
        canScroll = { navigationScrollable })
    val recompositionHandle = rememberRecompositionHandle()

    // Hides the top app bar completely while navigation isn't visible.
    val pureTopAppBarHeightOffset by animateFloatAsState(
        targetValue = if (uiState.isNavigationVisible()) 0f
        else navEnterAlwaysScrollBehavior.state.heightOffsetLimit,
        label = "PureTopAppBar"
    )
    // Content scrolling reaches the top bar only through this nested-scroll connection. Without
    // it, the enter-always behavior never collapses.
    Scaffold(
        modifier = Modifier.nestedScroll(navEnterAlwaysScrollBehavior.nestedScrollConnection),
        topBar = {
            PhotosTopBar(
                uiState = uiState,
                onShareClick = onShareClick,
                onDeleteClick = onDeleteClick,
                onDownloadClick = onDownloadClick,
                navigationScrollable = navigationScrollable,
                scrollBehavior = navEnterAlwaysScrollBehavior,
                navController = navController,
                recompositionHandle = recompositionHandle
            )
        },
        content = { innerPadding ->
            PhotosNavHost(
                modifier = Modifier.padding(innerPadding),
                navController = navController,
                allPhotosUiState = allPhotosUiState,
                backupPhotosUiState = backupPhotosUiState,
                onPhotosTypeSelected = onPhotosTypeSelected,
                onGroupClick = onGroupClick,
                onPhotoClick = onPhotoClick,
                onPhotoLongClick = onPhotoLongClick,
                onRangeSelected = onRangeSelected,
                onSearchClick = onSearchClick,
                onTimeUnitSelected = onTimeUnitSelected,
                onBeePhotoSelected = onBeePhotoSelected,
                onSelectClick = onSelectClick,
                onNavigationClick = onNavigationClick
            )
        }
    )

    // Applies the animated offset to the scroll behavior's state.
    LaunchedEffect(pureTopAppBarHeightOffset) {
        // Runs on every frame of the show/hide animation and overwrites the user's scroll offset.
        // Material3 clamps heightOffset between heightOffsetLimit (negative) and 0, so the target
        // fully collapses the bar and never pushes it further.
        navEnterAlwaysScrollBehavior.state.heightOffset = pureTopAppBarHeightOffset
    }

    navController.detectToBindNavAdapter(navAdapter)

    // Both states are observed, not just the one on screen, so a snackbar raised by the other
    // destination is still reported.
    backupPhotosUiState.snackbarState.detectToShowSnackbar(onSnackbarShown)
    allPhotosUiState.snackbarState.detectToShowSnackbar(onSnackbarShown)

    // Keyed on Unit, so onEnter runs once when this screen enters composition and onExit once when
    // it leaves. Recomposition or new callback instances do not re-trigger either.
    DisposableEffect(Unit) {
        onEnter()
        onDispose { onExit() }
    }
}
