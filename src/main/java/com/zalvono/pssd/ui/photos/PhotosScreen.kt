/*
 * Renders a photo browser with two tabs, backup photos and all photos, each a grid of photo rows
 * under group headers, with selection mode, pull to refresh, a time unit bar, a scrollbar and
 * scrolling to a requested photo. PhotosScreen owns one NavHostController, and the collapsing top
 * bar, the tab row, the nav host and the external PhotosNavAdapter all share it. State flows down
 * from the two PhotosUiState values through PhotosNavHost, PhotosContent and PhotosList to each
 * PhotosItem, and every user action goes back up as a callback. The helpers at the end turn the
 * middle visible row into a BeePhoto callback and let outside code navigate between the tabs or
 * ask which tab is showing.
 */
package com.zalvono.pssd.ui.photos

import android.graphics.drawable.Drawable
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Scaffold
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.glide.bee_photo.BeePhotoImageModel
import com.zalvono.pssd.extension.getCurrentUiState
import com.zalvono.pssd.extension.getLastCompletelyVisibleItemIndex
import com.zalvono.pssd.extension.getMiddleVisibleItemIndex
import com.zalvono.pssd.extension.toDp
import com.zalvono.pssd.extension.toPx
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.ContentMarginBox
import com.zalvono.pssd.ui.common.ItemOffsetCalculator
import com.zalvono.pssd.ui.common.PureTopAppBar
import com.zalvono.pssd.ui.common.RecompositionHandle
import com.zalvono.pssd.ui.common.Scrollbar
import com.zalvono.pssd.ui.common.detectToShowSnackbar
import com.zalvono.pssd.ui.common.rememberRecompositionHandle
import com.zalvono.pssd.ui.common.rememberScrollbarAdapter
import com.zalvono.pssd.ui.common.scrollbar.adapter.rememberSliderAdapter
import com.zalvono.pssd.ui.files.SelectionModeState
import com.zalvono.pssd.ui.files.SelectionModeTopBar
import com.zalvono.pssd.ui.home.navigateToNavItemScreen
import com.zalvono.pssd.ui.navigation.PhotosNavItem
import com.zalvono.pssd.ui.theme.BeeDriveSelectionTextButton
import com.zalvono.pssd.util.MediaTypeUtil
import kotlin.math.abs
import kotlin.ranges.IntRange
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Height of the tab row. It is passed to both PureTopAppBar and BottomNavigation, so the row fills
 * its collapsing bar exactly.
 */
private val PHOTOS_NAVIGATION_HEIGHT_DP = 48.dp
/**
 * Height of the title area. PhotosTitle and the PhotosTopBar modifier both use it, so the
 * selection bar that slides in covers the title exactly.
 */
private val PHOTOS_TITLE_HEIGHT_DP = 56.dp
/**
 * Limit on the absolute scrollbar scroll delta below which thumbnails still load while the list is
 * scrolling. PhotosList compares against it, and photosListItem uses the same number written
 * inline.
 */
private const val SCROLLING_SLOWLY_THRESHOLD = 150f

/**
 * Entry composable for the photos screen. It picks the UiState for the top bar, wires the
 * collapsing tab row into a Scaffold around the nav host, binds the nav adapter, forwards
 * snackbars from both tabs, and reports entering and leaving composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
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
    // This single controller must reach the tab row, the nav host and the adapter binding, so that
    // tab clicks and outside navigation all drive the same back stack.
    val navController = rememberNavController()
    // The top bar's state comes from getCurrentUiState, which receives the controller and both tab
    // states. The nav host below still gets both states separately, one per destination.
    val uiState =
        navController.getCurrentUiState(backupPhotosUiState, allPhotosUiState)

    // The top app bar only reacts to scrolling when the current screen allows it.
    val navigationScrollable = uiState.isNavigationScrollable
    // The behavior's state holds heightOffset and heightOffsetLimit. The limit is a negative
    // collapse distance, and the animation below uses it as the hidden target.
    val navEnterAlwaysScrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior(
        canScroll = { navigationScrollable })
    // Handed to the top bar, where each tab click calls recompose() on it after navigating.
    val recompositionHandle = rememberRecompositionHandle()

    // Hides the top app bar completely while navigation isn't visible.
    val pureTopAppBarHeightOffset by animateFloatAsState(
        targetValue = if (uiState.isNavigationVisible) 0f
        else navEnterAlwaysScrollBehavior.state.heightOffsetLimit,
        label = "PureTopAppBar"
    )
    // The nested scroll connection sits on the whole Scaffold, so scrolling inside either tab's
    // list reaches the behavior and collapses or expands the tab row.
    Scaffold(
        modifier = Modifier.nestedScroll(navEnterAlwaysScrollBehavior.nestedScrollConnection),
        topBar = {
            PhotosScreenContent(
                state = uiState,
                onAction1 = onShareClick,
                onAction2 = onDeleteClick,
                onAction3 = onDownloadClick,
                enabled = navigationScrollable,
                behavior = navEnterAlwaysScrollBehavior,
                controller = navController,
                handle = recompositionHandle
            )
        },
        content = { innerPadding ->
            PhotosNavHost(
                modifier = Modifier.padding(innerPadding),
                controller = navController,
                allState = allPhotosUiState,
                backupState = backupPhotosUiState,
                onTypeSelected = onPhotosTypeSelected,
                onGroupClick = onGroupClick,
                onPhotoClick = onPhotoClick,
                onPhotoLongClick = onPhotoLongClick,
                onRangeChange = onRangeSelected,
                onRefresh = onSearchClick,
                onTimeUnitSelect = onTimeUnitSelected,
                onBeePhotoClick = onBeePhotoSelected,
                onBack = onSelectClick,
                onSelectionExit = onNavigationClick
            )
        }
    )

    // Applies the animated offset to the scroll behavior's state.
    LaunchedEffect(pureTopAppBarHeightOffset) {
        // Each new animated value overwrites the behavior's offset. For example, with a limit of
        // -144f, hiding navigation animates the offset from 0f to -144f, and showing it again
        // animates back to 0f.
        navEnterAlwaysScrollBehavior.state.heightOffset = pureTopAppBarHeightOffset
    }

    // The adapter's callbacks point at this controller from here on.
    navController.detectToBindNavAdapter(navAdapter)

    // Both tab states are watched, not only the one currently shown, so a snackbar raised by the
    // hidden tab still reaches onSnackbarShown.
    detectToShowSnackbar(backupPhotosUiState.snackbarState, onSnackbarShown)
    detectToShowSnackbar(allPhotosUiState.snackbarState, onSnackbarShown)

    // Keyed on Unit, so onEnter runs once when this screen enters composition and onExit once when
    // it leaves. Recomposition or new callback instances do not re-trigger either. onEnter is
    // launched, so it runs once the nav host has its page and the adapter above is bound.
    LaunchedEffect(Unit) { onEnter() }
    // The dispose callback runs when PhotosScreen leaves composition, not when the user switches
    // tabs inside the nav host.
    DisposableEffect(Unit) {
        onDispose { onExit() }
    }
}

/**
 * Title area whose selection bar slides over the title while selection mode is on and shows the
 * selected count.
 */
@Composable
private fun PhotosTopBar(
  modifier: Modifier = Modifier,
  state: PhotosUiState,
  onAction1: () -> Unit,
  onAction2: () -> Unit,
  onAction3: () -> Unit
) {
  // Visibility and the count shown both come from this one selection state.
  val selectionModeState = state.selectionModeState
  val selectionMode = selectionModeState.isEnable
  val selectedItemCount = selectionModeState.selectedItemCount
  Box(
    modifier = modifier,
    contentAlignment = Alignment.TopStart
  ) {
    // Drawn first, so the sliding selection bar lands on top of the title within the Box.
    PhotosTitle()
    // The selection bar slides in from above and covers the title
    AnimatedVisibility(
      visible = selectionMode,
      enter = slideInVertically { -it },
      exit = slideOutVertically { -it }
    ) {
      // The cancel, select-all and unselect-all slots receive onAction1, onAction2 and onAction3
      // in that order. PhotosScreen passes onShareClick, onDeleteClick and onDownloadClick into
      // them.
      SelectionModeTopBar(
        selectedCount = selectedItemCount,
        onCancelClick = onAction1,
        onSelectAllClick = onAction2,
        onUnselectAllClick = onAction3
      )
    }
  }
}

/**
 * Fixed-height title area with the tab-photos string centred in it.
 */
@Composable
private fun PhotosTitle() {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(PHOTOS_TITLE_HEIGHT_DP),
    contentAlignment = Alignment.TopStart
  ) {
    Text(
      text = stringResource(id = R.string.tab_photos),
      modifier = Modifier
        .align(Alignment.Center),
      color = LightMode.C1,
      style = BeeFont.LF3
    )
  }
}

/**
 * Stacks the title/selection bar above the collapsible tab row. Only the tab row is attached to
 * the scroll behavior.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PhotosScreenContent(
  state: PhotosUiState,
  onAction1: () -> Unit,
  onAction2: () -> Unit,
  onAction3: () -> Unit,
  enabled: Boolean,
  behavior: TopAppBarScrollBehavior,
  controller: NavHostController,
  handle: RecompositionHandle
) {
  Column(
    modifier = Modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // The height is pinned to the title height, so the selection bar replacing the title never
    // changes the column's height.
    PhotosTopBar(
      modifier = Modifier
        .animateContentSize()
        .height(PHOTOS_TITLE_HEIGHT_DP),
      state = state,
      onAction1 = onAction1,
      onAction2 = onAction2,
      onAction3 = onAction3
    )
    // Only this bar collapses. enabled follows the current screen's isNavigationScrollable, and
    // the navigation content fades through an alpha derived from collapsedFraction.
    PureTopAppBar(
      height = PHOTOS_NAVIGATION_HEIGHT_DP,
      enabled = enabled,
      navigation = {
        val collapsedFraction = 1f - behavior.state.collapsedFraction
        PhotosNavigation(
          navController = controller,
          alpha = collapsedFraction,
          onEditModeDisable = remember(handle) {
            {
              // The lambda is kept by remember(handle), so each recomposition during collapsing
              // passes the same callback instance while handle is unchanged.
              handle.recompose()
            }
          }
        )
      },
      behavior = behavior
    )
  }
}

/**
 * Tab row built from PhotosNavItem.navigationItems, with a divider along its bottom edge. It
 * highlights the item whose route matches the current back stack entry.
 */
@Composable
private fun PhotosNavigation(
    navController: NavHostController,
    alpha: Float = 1f,
    onEditModeDisable: () -> Unit,
) {
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // Flat and coloured like the page background, at the same height as the PureTopAppBar that
        // hosts it.
        BottomNavigation(
            modifier = Modifier.height(PHOTOS_NAVIGATION_HEIGHT_DP),
            backgroundColor = LightMode.C18,
            contentColor = LightMode.C1,
            elevation = 0.dp,
        ) {
            // Read as state, so a navigation change recomposes the row and moves the selected
            // indicator.
            val navBackStack by navController.currentBackStackEntryAsState()
            // Null before the graph has a destination, in which case no item matches and none is
            // highlighted.
            val currentRoute = navBackStack?.destination?.route
            // One item per entry, in the list's order. An item is selected only when its
            // screenRoute equals the current route.
            PhotosNavItem.navigationItems.forEach { item ->
                PhotosNavigationItem(
                    controller = navController,
                    selected = currentRoute == item.screenRoute,
                    alpha = alpha,
                    item = item,
                    onEditModeDisable = onEditModeDisable
                )
            }
        }
        // Aligned to the Box's bottom, so it draws over the bottom edge of the navigation row.
        DividerLine(
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * One tab: a centred label that fades with the bar and an indicator under it when selected.
 */
@Composable
private fun RowScope.PhotosNavigationItem(
    controller: NavHostController,
    selected: Boolean,
    alpha: Float,
    item: PhotosNavItem,
    onEditModeDisable: () -> Unit,
) {
    // A click first navigates to the item's screen and then calls onEditModeDisable, which
    // triggers the recomposition handle.
    BottomNavigationItem(
        selected = selected,
        onClick = {
            navigateToNavItemScreen(controller, item)
            onEditModeDisable()
        },
        icon = {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // alpha is 1 minus the collapsed fraction. Expanded gives 1, half collapsed gives
                // 0.5 and fully collapsed gives 0, so the label disappears as the row slides away.
                Text(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .alpha(alpha),
                    text = stringResource(id = item.title),
                    style = BeeFont.LF5,
                )
                // The indicator is not given the alpha, so it stays opaque while the label fades.
                if (selected) {
                    PhotosNavItemIndicator()
                }
            }
        },
        selectedContentColor = LightMode.C1,
        unselectedContentColor = LightMode.C2
    )
}

// Thin bar with rounded top corners drawn at the bottom of the selected item.
@Composable
private fun BoxScope.PhotosNavItemIndicator() {
    // A 2dp bar with rounded top corners, spanning the item's width at its bottom.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(2.dp)
            .background(
                color = LightMode.C20,
                shape = RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp)
            )
            .align(Alignment.BottomCenter)
    )
}

/**
 * Lazy list of group headers and photo rows for one tab. It adds drag-to-select across rows, a
 * scrollbar with a label, tracking of the middle visible photo, one-shot scroll requests, and a
 * scrolling flag reported to the time unit bar.
 */
@Composable
private fun PhotosList(
    scope: BoxScope,
    timeUnit: PhotosTimeUnit,
    gridSize: Int,
    list: List<PhotosUiState.Item>,
    scrollListRequest: ScrollListRequest?,
    timeUnitBarState: TimeUnitBarState,
    selectionModeState: SelectionModeState<BeePhoto>,
    onScrolling: (Boolean) -> Unit,
    onGroupClick: (PhotosUiState.Item.Group) -> Unit,
    onPhotoClick: (PhotosUiState.Item.Photo) -> Unit,
    onPhotoSelect: (PhotosUiState.Item.Photo) -> Unit,
    onScrollSelect: (IntRange) -> Unit,
    onScrollSelectEnd: () -> Unit,
    onMiddleBeePhotoChanged: (BeePhoto) -> Unit,
    onClearScrollListRequest: () -> Unit
) {
    val hapticFeedback = LocalHapticFeedback.current
    val configuration = LocalConfiguration.current
    // Handed to detectScrollSelect so the gesture can launch coroutines tied to this composition.
    val coroutineScope = rememberCoroutineScope()

    // Uses the whole screen width from the configuration, not the measured width of the list.
    val screenWidth = configuration.screenWidthDp.dp
    // Each square cell is screen width divided by columns. For example, 360dp over 4 columns gives
    // 90dp cells.
    val itemSize = remember(screenWidth, gridSize) { screenWidth / gridSize }
    // The Year view packs cells with no gap. Month and Day put 2dp between rows and between cells
    // in a row.
    val spacing = remember(timeUnit) {
        when (timeUnit) {
            PhotosTimeUnit.Year -> 0.dp
            else -> 2.dp
        }
    }
    // Starting guess for the header height, used until a header has been measured.
    val initialGroupHeaderHeight = 42.dp.toPx()
    // Every header writes its measured height here, so the last one measured wins. A change
    // rebuilds the offset calculator.
    var groupHeaderHeight by remember { mutableFloatStateOf(initialGroupHeaderHeight) }
    // A row is one cell tall, so the cell size in pixels doubles as the row height.
    val photosItemHeightPx = itemSize.toPx()
    // Space kept free below the list for the time unit bar
    val bottomPadding = timeUnitBarState.height + 14.dp.toPx()
    val spacingPx = spacing.toPx()
    // Stays 0f until the LazyColumn is first positioned. Until then the track height below equals
    // -bottomPadding.
    var containerSize by remember { mutableFloatStateOf(0f) }
    // The slider runs only over the part of the container above the time unit bar.
    val sliderTrackHeight = containerSize - bottomPadding
    val sliderMinHeight = 54.dp.toPx()

    val listState = rememberLazyListState()

    // Rebuilt when the list, header height, row height or spacing changes. gridSize and
    // bottomPadding are read but are not keys, so a change to only those keeps the earlier
    // calculator.
    val itemOffsetCalculator = remember(
        list,
        groupHeaderHeight,
        photosItemHeightPx,
        spacingPx
    ) {
        PhotosListItemOffsetCalculator(
            list,
            gridSize,
            groupHeaderHeight,
            photosItemHeightPx,
            bottomPadding,
            spacingPx
        )
    }
    // The scrollbar, the slider mapping onto the track, and the scrollbar state are all built on
    // the same listState and offset calculator, so they agree on positions.
    val scrollbarAdapter =
        rememberScrollbarAdapter(listState, itemOffsetCalculator)
    val sliderAdapter =
        rememberSliderAdapter(scrollbarAdapter, sliderTrackHeight, sliderMinHeight)
    val scrollbarState = rememberScrollbarState(scrollbarAdapter)
    // True while either the list itself or a scrollbar drag is scrolling. Keyed on both flags, so
    // it updates whenever either one changes.
    val isScrollingUi = remember(listState.isScrollInProgress, scrollbarState.isScrollingByScrollbar) {
        listState.isScrollInProgress || scrollbarState.isScrollingByScrollbar
    }

    // The list reports its height for the slider track and scroll centring, receives nested scroll
    // from the scrollbar state, and carries the drag-select gesture.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .nestedScroll(scrollbarState.nestedScrollConnection)
            .onGloballyPositioned { coordinates ->
                containerSize = coordinates.size.height.toFloat()
            }
            .pointerInput(photosItemHeightPx, list.size) {
                // The gesture restarts when row height or item count changes. The mapper turns a
                // list index into the photoIndex values of that row, and headers and other items
                // give an empty list. A new list of the same size keeps the mapper from the
                // earlier list.
                detectScrollSelect(
                    coroutineScope,
                    hapticFeedback,
                    listState,
                    photosItemHeightPx,
                    { itemIndex ->
                        when (val item = list[itemIndex]) {
                            is PhotosUiState.Item.Photos -> item.items.map { it.photoIndex }
                            else -> listOf()
                        }
                    },
                    onScrollSelect,
                    onScrollSelectEnd
                )
            },
        verticalArrangement = Arrangement.spacedBy(spacing)
    ) {
        // Keys are positions, not item identities, so an insert shifts every key after it.
        // contentType groups compositions by item class name for reuse.
        items(
            list.size,
            key = { it },
            contentType = { list[it]::class.java.simpleName }
        ) { index ->
            when (val item = list[index]) {
                is PhotosUiState.Item.Group -> {
                    // Hands back item.title unchanged, cached until the title or time unit
                    // changes.
                    val label = remember(item.title, timeUnit) {
                        item.title
                    }
                    // Headers get the page background colour, and each reports its measured height
                    // into the shared groupHeaderHeight.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .onGloballyPositioned { coordinates ->
                                groupHeaderHeight = coordinates.size.height.toFloat()
                            }
                            .background(LightMode.C18)
                            .padding(start = 16.dp, end = 8.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = label,
                                style = BeeFont.LF7,
                                color = LightMode.C1,
                            )

                            // The select/deselect button is shown only in selection mode. Clicking
                            // it sends the whole group to onGroupClick.
                            AnimatedVisibility(
                                visible = selectionModeState.isEnable
                            ) {
                                // A group not yet wholly selected offers "select all", a wholly
                                // selected one "deselect all".
                                BeeDriveSelectionTextButton(
                                    text = if (!selectionModeState.isSelected(item.listIndex)) {
                                        stringResource(R.string.album_select_all)
                                    } else {
                                        stringResource(R.string.album_deselect_all)
                                    },
                                    onClick = { onGroupClick(item) }
                                )
                            }
                        }
                    }
                }

                is PhotosUiState.Item.Photos -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Loading is allowed whenever the list is not scrolling. While it is
                        // scrolling, a delta of 80 still loads and a delta of -200 does not,
                        // because the absolute value is compared with 150.
                        item.items.forEachIndexed { photoIndex, itemWithCenterOffsetX ->
                            // Thumbnails load unless the list is scrolling fast.
                            PhotosItem(
                                photo = itemWithCenterOffsetX,
                                itemSize = itemSize,
                                unit = timeUnit,
                                shouldLoad = !isScrollingUi || abs(scrollbarState.scrollDeltaByIsScrollingByScrollbar) < SCROLLING_SLOWLY_THRESHOLD,
                                selectMode = selectionModeState.isEnable,
                                isSelected = selectionModeState.isSelected(
                                    itemWithCenterOffsetX.listIndex
                                ),
                                enabled = true,
                                onClick = { onPhotoClick(it) },
                                onLongClick = { onPhotoSelect(it) }
                            )
                            // Spacers go only between cells. A row of 4 photos gets 3 spacers.
                            if (photoIndex != item.items.size - 1) {
                                Spacer(Modifier.width(spacing))
                            }
                        }
                    }
                }

                else -> {}
            }
        }
    }
    // Aligned to the end of the parent Box through its scope and lifted by bottomPadding, so the
    // scrollbar ends above the time unit bar.
    Scrollbar(
        with(scope) { Modifier.align(Alignment.CenterEnd) }
            .padding(bottom = bottomPadding.toDp()),
        listState,
        scrollbarState,
        scrollbarAdapter,
        sliderAdapter,
        {
            // An empty list shows no label.
            if (list.isEmpty()) {
                null
            } else {
                // The last fully visible index is clamped into the list, then that item's
                // scrollbarLabel is shown. With no fully visible item the label is null.
                listState.getLastCompletelyVisibleItemIndex()
                    ?.coerceIn(0, list.size - 1)
                    ?.let {
                        list[it].scrollbarLabel
                    }
            }
        }
    )

    // Read on every recomposition, so scrolling that changes the middle row feeds a new index to
    // the detector.
    val middleVisibleItemIndex = listState.getMiddleVisibleItemIndex()
    detectListMiddleBeePhotoChanged(list, middleVisibleItemIndex) {
        onMiddleBeePhotoChanged(it)
    }

    // Runs whenever the request object changes. A null request does nothing.
    LaunchedEffect(scrollListRequest) {
        val beePhoto = (scrollListRequest ?: return@LaunchedEffect).scrollTarget
        // Uses containerSize as measured at this moment for centring the target row.
        listState.scrollList(
            list,
            beePhoto,
            containerSize,
            photosItemHeightPx,
        )
        // Reports that the request has been handled. PhotosContent wires this to onBack, which
        // PhotosScreen binds to onSelectClick.
        onClearScrollListRequest()
    }

    // Fires only when the flag flips. PhotosContent forwards it to the time unit bar state.
    LaunchedEffect(isScrollingUi) {
        onScrolling(isScrollingUi)
    }
}

/**
 * Finds the first photo row holding scrollTarget and scrolls so that row lands near the viewport
 * centre. It folds over the list with the running index and a PhotosScrollTarget, then acts on
 * what the fold returns: a Scroll moves the list and a Retry does nothing.
 */
suspend fun LazyListState.scrollList(
    list: List<PhotosUiState.Item>,
    scrollTarget: BeePhoto?,
    containerSize: Float,
    photosItemHeightPx: Float,
) { when (val target = list.fold(
    0 to PhotosScrollTarget(
        scrollTarget,
        allLoaded = false
    )
) { (i, target), item ->
    when {
        // Once a match is recorded, every later item passes through untouched, so the first row
        // containing the photo wins.
        target.allLoaded -> return@fold i to target
        item is PhotosUiState.Item.Photos -> {
            // Looks for the target within the row's photos, compared with ==. A null target is
            // compared the same way.
            val index = item.items.indexOfFirst { itemWithCenterOffset ->
                itemWithCenterOffset.photo == target.targetPhoto
            }
            i + 1 to if (index >= 0) {
                // Row centre in list coordinates minus half the viewport, so the target row lands
                // near the vertical middle. Example: centerOffsetY 0, row height 120, container
                // 1000 gives 0 + 60 - 500 = -440.
                // All photos of a row share its top, so centerOffsetY is 0 here.
                val offset = photosItemHeightPx / 2 - containerSize / 2
                // Records the row's own list index and the centring offset.
                target.scroll(i, offset, allLoaded = true)
            } else {
                target
            }
        }

        // Headers never match, because the index here is fixed at -1.
        item is PhotosUiState.Item.Group -> {
            // A Group header holds no photos in this list; the Photos rows below it match
            // instead.
            val index = -1
            i + 1 to if (index >= 0) {
                target.scroll(i, 0f, allLoaded = true)
            } else {
                target
            }
        }

        else -> i + 1 to target
    }
}.second) {
    is PhotosScrollTarget.Scroll -> {
        // A negative index means no valid row, so no scroll happens.
        if (target.listIndex >= 0) {
            // The index is capped at lastIndex, and the offset is truncated toward zero, so
            // -440.7f becomes -440.
            scrollToItem(
                target.listIndex.coerceAtMost(list.lastIndex),
                target.listOffset.toInt()
            )
        }
    }

    // Leaves the list where it is.
    PhotosScrollTarget.Retry -> Unit
} }

/**
 * Header row with the group title and, in selection mode, a select icon at the end. The whole row
 * is clickable only when enabled and canSelect, and it reports its height through onHeight.
 */
@Composable
private fun GroupItem(
    group: PhotosUiState.Item.Group,
    enabled: Boolean,
    selected: Boolean,
    canSelect: Boolean,
    onHeight: (Float) -> Unit = {},
    onClick: (PhotosUiState.Item.Group) -> Unit
) {
    // Adapts onHeight into a position callback returning the measured height in pixels, rebuilt
    // only when onHeight changes.
    val onHeight = remember(onHeight) {
        { coords: LayoutCoordinates ->
            onHeight(coords.size.height.toFloat())
        }
    }
    Row(modifier = Modifier
        .fillMaxWidth()
        .onGloballyPositioned(onHeight)
        .clickable(enabled = enabled && canSelect) { onClick(group) }, verticalAlignment = Alignment.Top) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ContentMarginBox(horizontalWidth = 8.dp, topHeight = 11.dp) {
                Text(text = group.title, style = BeeFont.LF7, color = LightMode.C1)
            }
            // Pushes the select icon to the far end of the row.
            Spacer(modifier = Modifier.weight(1f, true))
            // The icon appears only when enabled. Its alpha drops to 0.4 when the group cannot be
            // selected.
            if (enabled) {
                ContentMarginBox(horizontalWidth = 8.dp, topHeight = 1.dp) {
                    // isAllSelected makes the unselected state show the check-all-off icon instead
                    // of the single check-off icon.
                    SelectIcon(
                        selected = selected,
                        modifier = Modifier.alpha(if (canSelect) 1f else 0.4f),
                        isAllSelected = true
                    )
                }
            }
        }
    }
}

/**
 * Draws one list item by type: a GroupItem header, a PhotosItems row, a single PhotosItem, or a
 * Footer spacer. Items are capped at 500 selections.
 */
@Composable
private fun photosListItem(
    items: List<PhotosUiState.Item>,
    selection: SelectionModeState<BeePhoto>,
    onGroupClick: (PhotosUiState.Item.Group) -> Unit,
    scrollbar: ScrollbarState,
    isSelecting: Boolean,
    itemSize: Dp,
    timeUnit: PhotosTimeUnit,
    onPhotoClick: (PhotosUiState.Item.Photo) -> Unit,
    onPhotoSelect: (PhotosUiState.Item.Photo) -> Unit,
    spacing: Dp,
    footerHeight: Float,
    scrollOffset: MutableFloatState,
    sub: LazyItemScope,
    index: Int
) {
    when (val item = items[index]) {
        is PhotosUiState.Item.Group -> {
            // canSelect turns false only when exactly 500 items are selected and this group is not
            // one of them. At 499 selected, any group stays selectable.
            GroupItem(
                group = item,
                enabled = selection.isEnable,
                selected = selection.isSelected(item.listIndex),
                canSelect = !(selection.selectedItemCount == 500 && !selection.isSelected(item.listIndex)),
                onHeight = remember {
                    { height ->
                        scrollOffset.floatValue = height
                    }
                },
                onClick = onGroupClick
            )
        }

        is PhotosUiState.Item.Photos -> {
            PhotosItems(
                state = selection,
                photos = item,
                size = itemSize,
                unit = timeUnit,
                horizontal = Arrangement.spacedBy(spacing),
                onClick = onPhotoClick,
                onLongClick = onPhotoSelect
            )
        }

        is PhotosUiState.Item.Photo -> {
            // Same 150 threshold as SCROLLING_SLOWLY_THRESHOLD. A delta of -120 counts as slow and
            // 180 does not.
            val nonePressed = abs(scrollbar.scrollDeltaByIsScrollingByScrollbar) < 150f
            // Loads when not selecting or when scrolling slowly. At 500 selected, only
            // already-selected photos stay enabled.
            PhotosItem(
                photo = item,
                itemSize = itemSize,
                unit = timeUnit,
                shouldLoad = !isSelecting || nonePressed,
                selectMode = selection.isEnable,
                isSelected = selection.isSelected(item.listIndex),
                enabled = selection.selectedItemCount != 500 || selection.isSelected(item.listIndex),
                onClick = onPhotoClick,
                onLongClick = onPhotoSelect
            )
        }

        is PhotosUiState.Item.Footer -> {
            // Modifier.size makes a square footerHeight pixels wide and tall, converted to dp.
            Spacer(modifier = Modifier.size(footerHeight.toDp()))
        }
    }
}

// A single photo cell: placeholder, image, selection and video overlays, and click handling.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PhotosItem(
    photo: PhotosUiState.Item.Photo,
    itemSize: Dp,
    unit: PhotosTimeUnit,
    shouldLoad: Boolean,
    selectMode: Boolean,
    isSelected: Boolean,
    enabled: Boolean,
    onClick: (PhotosUiState.Item.Photo) -> Unit,
    onLongClick: (PhotosUiState.Item.Photo) -> Unit
) {
    // Photo cell: a placeholder, the image loaded through Glide once allowed, and overlays for
    // video and selection. Clicks work differently in selection mode.
    val beePhoto = photo.photo
    // Created once per cell: caches every variant on disk and center-crops into the square.
    val options = remember {
        RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
    }
    val imageOptions = remember { ImageOptions(contentDescription = null) }
    // Picks the image size. Year uses Small for every photo, a HEIC name in Month or Day uses
    // Large, and anything else uses SmallMedium. For example, "a.heic" is Small in Year and Large
    // in Month.
    val model = remember(beePhoto, unit) {
        val imageSize = if (unit == PhotosTimeUnit.Year) {
            ImageSize.Small
        } else if (MediaTypeUtil.isHeic(beePhoto.name)) {
            ImageSize.Large
        } else {
            ImageSize.SmallMedium
        }
        BeePhotoImageModel(beePhoto, imageSize)
    }
    // Once the image has finished (or failed) loading it stays shown even if loading is no longer requested.
    var isLoaded by remember { mutableStateOf(false) }
    val isVideo = beePhoto.fileType is BeePhoto.FileType.Video

    // Square cell at itemSize. Disabled cells are drawn at 40% alpha.
    val modifier = Modifier
        .size(width = itemSize, height = itemSize)
        .alpha(if (enabled) 1.0f else 0.4f)
    // In selection mode a plain click goes to onClick and there is no long press. Otherwise a long
    // press goes to onLongClick and a tap to onClick.
    val clickModifier = if (selectMode) {
        modifier.clickable(enabled = enabled) { onClick(photo) }
    } else {
        modifier.combinedClickable(
            enabled = enabled,
            onLongClick = { onLongClick(photo) }
        ) { onClick(photo) }
    }

    // Children stack in order, so later ones draw on top: placeholder, image, video mask, selected
    // mask, select icon, video icon.
    Box(modifier = clickModifier) {
        PhotosItemPlaceHolder()
        // A cell that has finished loading or failing keeps its GlideImage even while shouldLoad
        // is false, so fast scrolling does not blank it again.
        if (shouldLoad || isLoaded) {
            GlideImage(
                imageModel = { model },
                modifier = Modifier.fillMaxSize(),
                requestOptions = { options },
                imageOptions = imageOptions,
                loading = { PhotosItemPlaceHolder() },
                success = { state ->
                    val painter = rememberDrawablePainter(state.data as? Drawable)
                    Image(
                        painter = painter,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize()
                    )
                    isLoaded = true
                },
                failure = {
                    FailedImage()
                    isLoaded = true
                }
            )
        }
        // The video gradient is left out for selected cells, where the 50% selected mask covers
        // the cell. It is 24dp tall in Year and 60dp otherwise.
        if (isVideo && !isSelected) {
            VideoMask(
                if (unit == PhotosTimeUnit.Year) {
                    Modifier.height(24.dp)
                } else {
                    Modifier.height(60.dp)
                }
            )
        }
        if (selectMode && isSelected) {
            SelectedMask()
        }
        // The check icon sits at the top-left corner in every cell while selection mode is on,
        // checked or not.
        if (selectMode) {
            SelectIcon(Modifier.align(Alignment.TopStart), selected = isSelected)
        }
        // The video badge shows on every video, selected or not, and is smaller in the Year grid.
        if (isVideo) {
            VideoIcon(
                if (unit == PhotosTimeUnit.Year) {
                    Modifier
                        .size(20.dp)
                        .padding(4.dp)
                } else {
                    Modifier
                        .size(34.dp)
                        .padding(8.dp)
                }
            )
        }
    }
}

/**
 * Lays out one row of cells with the given horizontal arrangement. Each cell always loads its
 * image, and once 500 items are selected only the already-selected cells stay enabled.
 */
@Composable
private fun PhotosItems(
    state: SelectionModeState<BeePhoto>,
    photos: PhotosUiState.Item.Photos,
    size: Dp,
    unit: PhotosTimeUnit,
    horizontal: Arrangement.Horizontal,
    onClick: (PhotosUiState.Item.Photo) -> Unit,
    onLongClick: (PhotosUiState.Item.Photo) -> Unit
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = horizontal
    ) {
        // Each photo's own listIndex decides its selected state. At selectedItemCount 500, an
        // unselected photo is drawn disabled.
        photos.items.forEach { photo ->
            PhotosItem(
                photo = photo,
                itemSize = size,
                unit = unit,
                shouldLoad = true,
                selectMode = state.isEnable,
                isSelected = state.isSelected(photo.listIndex),
                // Once 500 photos are selected, only the already selected ones stay selectable
                enabled = if (state.selectedItemCount == 500) state.isSelected(photo.listIndex) else true,
                onClick = onClick,
                onLongClick = onLongClick
            )
        }
    }
}

/**
 * Flat colour fill shown under the image and while it loads.
 */
@Composable
private fun PhotosItemPlaceHolder() {
    Image(
        painter = ColorPainter(color = LightMode.C14),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
    )
}

/**
 * Failure icon at half the cell size, centred.
 */
@Composable
private fun FailedImage() {
    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.ic_default_fail),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(fraction = 0.5f)
        )
    }
}

/**
 * Centred 36dp spinner filling the page.
 */
@Composable
private fun LoadingPage() {
    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.fillMaxSize()) {
        CircularProgressIndicator(
            color = LightMode.C20,
            modifier = Modifier
                .align(Alignment.Center)
                .size(36.dp)
        )
    }
}

/**
 * Empty-state page with an icon and a message. It is vertically scrollable, so the surrounding
 * pullRefresh, which is driven by nested scroll, can still receive a pull.
 */
@Composable
private fun NoItemPage() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_empty_no_items),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        Text(
            text = stringResource(id = R.string.no_items),
            color = LightMode.C2,
            style = BeeFont.LF6
        )
    }
}

// The bar that lets the user pick a time unit (year, month or day)
// and the selectable item inside it.
@Composable
private fun TimeUnitBar(
    modifier: Modifier = Modifier,
    state: TimeUnitBarState,
    onTimeUnitChanged: (PhotosTimeUnit) -> Unit,
) {
    // One high-stiffness spring for both slide in and slide out, so the bar appears and disappears
    // quickly.
    val vibrationThreshold = spring(stiffness = Spring.StiffnessHigh, visibilityThreshold = IntOffset.VisibilityThreshold)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Slides in from, and out to, its own full height below.
        AnimatedVisibility(
            visible = state.isVisible,
            enter = slideInVertically(animationSpec = vibrationThreshold, initialOffsetY = { it }),
            exit = slideOutVertically(animationSpec = vibrationThreshold, targetOffsetY = { it }),
        ) {
            // The shadow and background share the 18dp rounded shape. The height is reported
            // before padding is applied.
            Row(
                modifier = Modifier
                    .shadow(elevation = 1.dp, shape = RoundedCornerShape(18.dp))
                    .background(LightMode.C14)
                    // Remember the measured height of the bar in its state
                    .onGloballyPositioned { state.setHeight(it.size.height) }
                    .padding(4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Three items in fixed order, Year, Month then Day. Only the one equal to
                // state.timeUnit is highlighted.
                TimeUnitItem(
                    label = stringResource(R.string.years),
                    selected = state.timeUnit == PhotosTimeUnit.Year,
                ) {
                    onTimeUnitChanged(PhotosTimeUnit.Year)
                }
                TimeUnitItem(
                    label = stringResource(R.string.months),
                    selected = state.timeUnit == PhotosTimeUnit.Month,
                ) {
                    onTimeUnitChanged(PhotosTimeUnit.Month)
                }
                TimeUnitItem(
                    label = stringResource(R.string.days),
                    selected = state.timeUnit == PhotosTimeUnit.Day,
                ) {
                    onTimeUnitChanged(PhotosTimeUnit.Day)
                }
            }
        }
    }
}

/**
 * Pill-shaped option, at least 72dp wide. The selected one gets a filled background and the main
 * text colour.
 */
@Composable
private fun TimeUnitItem(label: String, selected: Boolean, onClick: () -> Unit) {
    val backgroundColor = if (selected) LightMode.C13 else Color.Transparent
    val textColor = if (selected) LightMode.C1 else LightMode.C2
    val shape = RoundedCornerShape(15.dp)
    // Clipping to the same shape before clickable keeps the click ripple inside the rounded pill.
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 72.dp)
            .background(backgroundColor, shape)
            .clip(shape)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = textColor,
            style = BeeFont.LF5,
        )
    }
}

/**
 * Two destinations, Backup as the start and All, both drawn by PhotosContent with their own state.
 * A pull to refresh reports the matching PhotosType, and every other callback is shared by both
 * tabs.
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
    NavHost(
        navController = controller,
        startDestination = PhotosNavItem.Backup.screenRoute,
        modifier = modifier
    ) {
        composable(PhotosNavItem.Backup.screenRoute) {
            // Callbacks are passed under different names. PhotosNavHost's onRefresh becomes
            // onSelectionExit, onBack becomes onBack, and onSelectionExit becomes onSelectionBack.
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

/**
 * One tab's page. Depending on the state it shows the empty page, the spinner or the photo list,
 * overlaid with the pull-refresh indicator and the time unit bar, and it handles back while
 * selection mode is on.
 */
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
    // Pulling calls onRefresh, and the refreshing flag comes straight from the state.
    val pullRefreshState = rememberPullRefreshState(refreshing, onRefresh)
    // Built from the current time unit and selection flag, and shared by the list, which feeds it
    // the scrolling flag and reads its height, and by the bar, which renders it.
    val timeUnitBarState =
        rememberTimeUnitBarState(timeUnit = state.timeUnit, isSelectionModeEnable = state.selectionModeState.isEnable)
    // zIndex -1 draws this page below its siblings. Pull to refresh works only when
    // isPullRefreshEnable is true.
    Box(
        modifier = Modifier
            .zIndex(-1f)
            .fillMaxSize()
            .pullRefresh(pullRefreshState, state.isPullRefreshEnable),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Exactly one of the three page kinds is drawn for each state. The indicator and the bar
        // below are drawn in every case.
        when (state) {
            is PhotosUiState.NoItem -> NoItemPage()
            is PhotosUiState.Loading -> LoadingPage()
            is PhotosUiState.HasItems -> PhotosList(
                scope = this,
                timeUnit = state.timeUnit,
                gridSize = state.spanCount,
                list = state.items,
                scrollListRequest = state.scrollListRequest,
                timeUnitBarState = timeUnitBarState,
                selectionModeState = state.selectionModeState,
                onScrolling = { cur -> timeUnitBarState.setPhotosListScrolling(cur) },
                onGroupClick = onGroupClick,
                onPhotoClick = onPhotoClick,
                onPhotoSelect = onPhotoLongClick,
                onScrollSelect = onRangeChange,
                onScrollSelectEnd = onSelectionExit,
                onMiddleBeePhotoChanged = onBeePhotoClick,
                onClearScrollListRequest = onBack,
            )
        }

        // Placed at the top centre by the Box's content alignment.
        PullRefreshIndicator(
            refreshing = state.isRefreshing,
            state = pullRefreshState,
            modifier = Modifier,
        )

        // Pinned 8dp above the bottom. Its measured height feeds the list's bottom padding.
        TimeUnitBar(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 8.dp),
            state = timeUnitBarState,
            onTimeUnitChanged = onTimeUnitSelect,
        )
    }

    // Back is intercepted only in selection mode. Otherwise it falls through to outer handlers.
    BackHandler(enabled = state.selectionModeState.isEnable) {
        onSelectionBack()
    }
}

// Dark-to-transparent gradient drawn over the top of a video thumbnail.
@Composable
private fun VideoMask(modifier: Modifier = Modifier.height(60.dp)) {
    // Fills the width at the caller's height. The gradient runs from 30% black at the top to
    // clear, and the Box has no content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.3f),
                        Color.Transparent,
                    ),
                ),
            ),
    ) {
    }
}

/**
 * Video badge pinned to the top right whatever the layout direction, from the drawable
 * ic_indicatior_video_s.
 */
@Composable
private fun BoxScope.VideoIcon(modifier: Modifier = Modifier.size(34.dp).padding(8.dp)) {
    // The default 34dp size with 8dp padding leaves an 18dp icon.
    Image(
        painter = painterResource(R.drawable.ic_indicatior_video_s),
        contentDescription = null,
        modifier = modifier.align(AbsoluteAlignment.TopRight),
    )
}

/**
 * Half-transparent black layer over the whole cell. The painter is created once.
 */
@Composable
private fun SelectedMask() {
    val color = Color.Black.copy(alpha = 0.5f)
    val painter = remember { ColorPainter(color) }
    Image(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Check icon chosen from three drawables. A selected item always shows the checked one, and an
 * unselected one shows the check-all-off or check-off icon depending on isAllSelected.
 */
@Composable
private fun SelectIcon(
    modifier: Modifier = Modifier,
    isAllSelected: Boolean = false,
    selected: Boolean,
) {
    val imageRes = when {
        selected -> R.drawable.ic_check_on
        isAllSelected -> R.drawable.ic_check_all_off
        else -> R.drawable.ic_check_off
    }
    // Shadows the parameter: 40dp with 8dp padding on every side leaves a 24dp drawable area.
    val modifier = modifier.size(40.dp).padding(8.dp)
    Image(
        painter = painterResource(imageRes),
        contentDescription = null,
        modifier = modifier,
    )
}

// Helpers that track the middle photo of the list, scroll the list to a target photo and
// bind the navigation adapter to the nav controller.

@Composable
fun detectListMiddleBeePhotoChanged(
    list: List<PhotosUiState.Item>,
    middleItemIndex: Int?,
    onChanged: (BeePhoto) -> Unit
) {
    // Maps the middle index to a photo, then restarts the effect whenever that photo changes.
    val photo = rememberListMiddleBeePhoto(list, middleItemIndex)
    LaunchedEffect(photo) {
        // snapshotFlow over a plain value emits once per launch, so each change of photo,
        // including a change to null, reaches the collector exactly once.
        snapshotFlow { photo }
            .distinctUntilChanged()
            .collect(DetectListMiddleBeePhotoChangedCollector(onChanged))
    }
}

/**
 * BeePhoto for the row nearest the middle visible index, or null. Because it is keyed only on the
 * index, a new list with the same middle index keeps the earlier photo.
 */
@Composable
private fun rememberListMiddleBeePhoto(list: List<PhotosUiState.Item>, middleItemIndex: Int?): BeePhoto? =
    remember(middleItemIndex) {
        if (middleItemIndex == null) {
            null
        } else {
            // The found index may be the starting index returned unchanged when the walk left the
            // list, so it is range-checked again. A photo row contributes its first photo.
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
    // Starts at targetIndex and steps forward past non-photo items. A photo row counts through its
    // first element.
    var targetItem: PhotosUiState.Item.Photo? = null
    var idx = targetIndex
    var tries = 0
    while (targetItem == null) {
        // At most 11 items are examined. If 11 non-photo items in a row lie within the list, the
        // function throws.
        if (tries > 10) throw IllegalStateException("Can't find middle photo item")
        // Walking off the end returns the original index. For example, in a 100-item list where
        // items 98 and 99 are headers, starting at 98 reaches 100 and returns 98, which the caller
        // then maps to null.
        if (idx !in items.indices) return targetIndex
        // Example: starting at 5, with items 5 and 6 headers and 7 a row, the loop runs three
        // times and returns 7.
        when (val item = items[idx]) {
            is PhotosUiState.Item.Photo -> targetItem = item
            is PhotosUiState.Item.Photos -> targetItem = item.items[0] as PhotosUiState.Item.Photo
            else -> idx++
        }
        tries++
    }
    return idx
}

/**
 * Points the adapter's navigation callbacks at this controller so outside code can switch tabs and
 * read the current one.
 */
@Composable
private fun NavHostController.detectToBindNavAdapter(
    adapter: PhotosNavAdapter,
) {
    val controller = this
    // Rebinds only when the controller instance changes. Until then, the adapter keeps the
    // callbacks set here.
    LaunchedEffect(controller) {
        // Navigates by the item's route on this controller's back stack.
        adapter.onNavigate = { navItem -> controller.navigate(navItem.screenRoute) }
        // Reports Backup or All for their routes, and null for any other route or when there is no
        // current destination.
        adapter.onGetNavItem = {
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
