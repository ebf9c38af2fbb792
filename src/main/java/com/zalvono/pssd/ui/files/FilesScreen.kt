/*
 * Renders a file browser screen with Jetpack Compose from a FilesUiState. The screen has a title
 * bar, a selection bar that slides over it, a pull-to-refresh list of folders and files with a
 * custom scrollbar, a floating add button, progress and snackbar hooks, and a separate download
 * dialog. FilesScreen is the entry point: it sends HasFiles states to a LazyColumn built by
 * HasFilesContent and NoFile states to an empty placeholder. It never changes the state itself;
 * every user action leaves through a callback. Effect helpers near the end watch the list and
 * report scrolling, reaching the bottom and loading-more. DownloadCacheDialog animates its
 * progress and reports only when the Dismissing animation has filled the bar.
 */
@file:Suppress("DEPRECATION_ERROR")
@file:OptIn(ExperimentalFoundationApi::class)

package com.zalvono.pssd.ui.files

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.IconButton
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import com.zalvono.pssd.R
import com.zalvono.pssd.extension.displaySize
import com.zalvono.pssd.extension.isAtBottom
import com.zalvono.pssd.extension.isScrolling
import com.zalvono.pssd.extension.toDp
import com.zalvono.pssd.extension.toPx
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.ui.BeeEasing
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.BeeFileIcon
import com.zalvono.pssd.ui.common.LightRippleTheme
import com.zalvono.pssd.ui.common.MiddleEllipsisText
import com.zalvono.pssd.ui.common.ProgressUI
import com.zalvono.pssd.ui.common.Scrollbar
import com.zalvono.pssd.ui.common.TopIconActionButton
import com.zalvono.pssd.ui.common.detectToShowSnackbar
import com.zalvono.pssd.ui.common.rememberScrollbarAdapter
import com.zalvono.pssd.ui.common.scrollbar.adapter.SliderAdapter
import com.zalvono.pssd.ui.common.scrollbar.adapter.rememberSliderAdapter
import com.zalvono.pssd.ui.photos.ScrollbarState
import com.zalvono.pssd.ui.photos.rememberScrollbarState
import com.zalvono.pssd.util.DateUtil
import com.zalvono.pssd.util.StringUtil
import java.util.Date
import kotlinx.coroutines.flow.distinctUntilChanged

// The FilesScreen composable: lays out the title bar, the selection top bar,
// the file list with pull-to-refresh, and wires the progress and snackbar hooks.
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun FilesScreen(
    modifier: Modifier = Modifier,
    uiState: FilesUiState,
    isFabShifted: Boolean = false,
    fabShift: Int = 0,
    onBackClick: () -> Unit = {},
    onFolderClick: (FilesUiState.Item.Folder) -> Unit = {},
    onFileClick: (FilesUiState.Item.File) -> Unit = {},
    onFileLongClick: (FilesUiState.Item.File) -> Unit = {},
    onSelectionClose: () -> Unit = {},
    onSelectionAll: () -> Unit = {},
    onSelectionDelete: () -> Unit = {},
    onSortClick: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onBeeFileClick: (BeeFile) -> Unit = {},
    onAddClick: () -> Unit = {},
    onRetryClick: () -> Unit = {},
    onSnackbarEvent: (SnackbarState) -> Unit = {}
){
    // Remembered once and then overwritten on every recomposition further down, so ProgressUI
    // always gets the same MutableState object while its value still follows
    // uiState.isProgressBarVisible.
    val progressBarVisible = remember{ mutableStateOf(uiState.isProgressBarVisible) }

    // Built from uiState.isRefreshing on each composition. The indicator spins while that flag is
    // true, and onRefresh runs when the user pulls far enough and releases.
    val pullRefreshState = rememberPullRefreshState(uiState.isRefreshing, onRefresh)
    // Shared with the list through onScrolling: it becomes false while the list or its scrollbar
    // is scrolling and true again once both stop. It is read only by the floating button.
    val isFabVisible = remember { mutableStateOf(true) }
    // Lifts the button by fabShift pixels while isFabShifted is true and animates back to zero
    // otherwise. For example, fabShift = 120 targets IntOffset(0, -120).
    val fabOffset = animateIntOffsetAsState(
        targetValue = when {
            isFabShifted -> IntOffset(0, -fabShift)
            else -> IntOffset.Zero
        }, label = "floatngButtonOffset"
    )

    // The header Box comes first in the Column, so the list area starts below the title bar
    // height.
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier
                .wrapContentSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // A blank title, including an empty one, falls back to the files tab string.
            TitleBar(uiState.title.ifBlank { stringResource(id = R.string.tab_files) }, uiState.isBackButtonVisible, onBackClick)

            // Composed after TitleBar in the same Box, so it draws on top of it. The lambdas slide
            // the bar in from, and out to, a full bar height above its resting place.
            androidx.compose.animation.AnimatedVisibility(
                uiState.selectionModeState.isEnable,
                enter = slideInVertically { -it },
                exit = slideOutVertically { -it }
            ) {
                // enabled is passed as false, so the title button cannot open the select-all menu
                // from this screen and the expand arrow is not drawn.
                SelectionModeTopBar(
                    uiState.selectionModeState.selectedItemCount,
                    false,
                    onSelectionClose,
                    onSelectionAll,
                    onSelectionDelete
                )
            }
        }

        // zIndex(-1f) keeps this Box under the header, so the selection bar and shadows draw over
        // the list. The second pullRefresh argument turns the gesture off whenever
        // isPullRefreshEnable is false.
        Box(modifier = Modifier.zIndex(-1f).fillMaxSize().pullRefresh(pullRefreshState, uiState.isPullRefreshEnable), contentAlignment = Alignment.TopCenter) {
            // Named arguments are used here because FilesContent declares onFileLongClick before
            // onFileClick. onScrolling inverts the scrolling flag into FAB visibility, and
            // reaching the bottom of the list calls onRetryClick.
            FilesContent(uiState, onFolderClick = onFolderClick, onFileClick = onFileClick, onFileLongClick = onFileLongClick, onSortHeaderClick = onSortClick,
                onScrolling = { isFabVisible.value = !it }, onFileMenuButtonClick = onBeeFileClick, onScrollToBottom = onRetryClick)

            // Composed last in the TopCenter Box, so the indicator sits above the list content at
            // the top centre.
            PullRefreshIndicator(uiState.isRefreshing, pullRefreshState, Modifier)
        }
    }

    // The light ripple theme is provided only around the floating button, so list rows keep the
    // default ripple.
    CompositionLocalProvider(
        LocalRippleTheme provides LightRippleTheme
    ) {
        // Composed outside the Column, so the button overlays the whole screen instead of taking
        // space in the vertical layout.
        FilesScreenFabContent(uiState, onAddClick, isFabVisible, fabOffset)
    }

    progressBarVisible.value = uiState.isProgressBarVisible
    // ProgressUI reads the state object updated above and shows or hides its overlay from it.
    ProgressUI(progressBarVisible)

    // Forwards the state's snackbar request to onSnackbarEvent through the shared detector.
    detectToShowSnackbar(uiState.snackbarState, onSnackbarEvent)

    // Every system back press while this screen is composed goes to onBackClick, the same callback
    // as the title bar's back button.
    BackHandler(onBack = onBackClick)
}

// Floating action button content of FilesScreen.
@Composable
private fun FilesScreenFabContent(
    filesUiState: FilesUiState,
    smoothScrollToTop: () -> Unit,
    isFloatingButtonVisible: MutableState<Boolean>,
    goToToolBarPosition: State<IntOffset>
) {
    // The offset's .value is read here, so only this small composable recomposes on each animation
    // frame of the shift.
    FloatingButton(
            isFloatingButtonVisible.value,
            filesUiState.isFloatingButtonEnable,
            goToToolBarPosition.value,
            smoothScrollToTop,
    )
}

/**
 * Picks the body from the state's subtype. HasFiles gets the list, NoFile shows the placeholder
 * only when isNoFileStatusVisible is true, and any other subtype draws nothing. The callbacks go
 * on positionally below; they have matching function types, so swapping two of them would still
 * compile.
 */
@Composable
fun BoxScope.FilesContent(
    uiState: FilesUiState,
    onFolderClick: (FilesUiState.Item.Folder) -> Unit,
    onFileLongClick: (FilesUiState.Item.File) -> Unit,
    onFileClick: (FilesUiState.Item.File) -> Unit,
    onScrollToBottom: () -> Unit,
    onScrolling: (Boolean) -> Unit,
    onFileMenuButtonClick: (BeeFile) -> Unit,
    onSortHeaderClick: () -> Unit,
) {
    when (uiState) {
        is FilesUiState.HasFiles -> {
            HasFilesContentWithNoOverScrollEffect(
                    uiState,
                    onFolderClick,
                    onFileClick,
                    onFileLongClick,
                    onScrollToBottom,
                    onScrolling,
                    onFileMenuButtonClick,
                    onSortHeaderClick,
            )
        }

        is FilesUiState.NoFile -> {
            // When the flag is false the area stays empty, but it is still wrapped by the
            // pullRefresh Box from FilesScreen.
            if (uiState.isNoFileStatusVisible) {
                NoFileContent()
            }
        }
    }
}

/**
 * Draws a 56dp bar. The Row holds the back button, and the title is laid over the full width
 * inside the same Box. This keeps the title centred on the screen whether or not the back button
 * is shown.
 */
@Composable
private fun TitleBar(
        title: String,
        isBackVisible: Boolean,
        onClickBack: () -> Unit
) {
    Box(
            modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .background(LightMode.C18),
            contentAlignment = Alignment.Center
    ) {
        Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The back button and its trailing 16dp spacer share one flag. SpaceBetween pushes the
            // spacer to the far right when both are present.
            if (isBackVisible) {
                TopIconActionButton(
                        R.drawable.bt_back,
                        stringResource(id = R.string.str_null),
                        ColorFilter.tint(Color.Black),
                        onClickBack
                )
            }
            if (isBackVisible) {
                Spacer(Modifier.size(16.dp))
            }
        }

        // Both reserved widths are 16dp converted with toPx and truncated to Int. The ellipsis
        // text therefore keeps that margin on each side while centring over the whole bar.
        MiddleEllipsisText(
                modifier = Modifier.fillMaxWidth(),
                color = LightMode.C1,
                text = title,
                textAlign = TextAlign.Center,
                fontSize = 20.sp,
                leftActionButtonsWidth = 16.dp.toPx().toInt(),
                rightActionButtonsWidth = 16.dp.toPx().toInt()
        )
    }
}

// region Top bars
@Composable
fun SelectionModeTopBar(
    selectedCount: Int,
    enabled: Boolean = true,
    onCancelClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onUnselectAllClick: () -> Unit
) {
    // A fixed 56dp row: the close button on the left, then a weighted Box that takes all remaining
    // width for the title and its dropdown.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(LightMode.C18)
    ) {
        // Remembered inside the bar, so the open or closed state lasts only while the bar is
        // composed. It starts closed again each time AnimatedVisibility brings the bar back.
        val isDropdownExpanded = remember { mutableStateOf(false) }
        //region Close button
        TopIconActionButton(
            iconRes = R.drawable.bt_close,
            contentDescription = stringResource(R.string.str_null),
            colorFilter = ColorFilter.tint(LightMode.C20),
            onClick = onCancelClick
        )
        //endregion
        // region Title
        Box(
            modifier = Modifier
                .weight(1f)
                .align(Alignment.CenterVertically)
        ) {
            // Tapping the title only opens the dropdown. With enabled = false the TextButton
            // ignores taps, so the menu stays closed.
            TextButton(onClick = {
                isDropdownExpanded.value = true
            }, enabled = enabled) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A count of 0 shows the plain selection title and 1 uses the singular string.
                    // Any other count, for example 5, is formatted into the plural string as its
                    // argument.
                    Text(
                        text = when (selectedCount) {
                            0 -> stringResource(id = R.string.selection_title)
                            1 -> stringResource(id = R.string.selection_title_selected_item)
                            else -> stringResource(
                                id = R.string.selection_title_selected_items,
                                selectedCount
                            )
                        },
                        color = LightMode.C20,
                        style = BeeFont.LF6
                    )
                }
                // The expand arrow is shown only when the menu can actually be opened.
                if (enabled) {
                    Icon(
                        painter = painterResource(id = R.drawable.bt_expand_s),
                        contentDescription = stringResource(id = R.string.str_null),
                        tint = LightMode.C20
                    )
                }
            }
            // Anchored to the weighted title Box, so the menu drops down under the title. Tapping
            // outside it only collapses it.
            DropdownMenu(
                expanded = isDropdownExpanded.value,
                onDismissRequest = { isDropdownExpanded.value = false },
                modifier = Modifier
                    .background(LightMode.C17)
            ) {
                // Each item collapses the menu before running its callback, so the menu is closed
                // even if the callback recomposes the bar.
                DropdownMenuItem(text = {
                    Text(
                        text = stringResource(id = R.string.str_select_all),
                        style = BeeFont.SF6,
                        color = LightMode.C20
                    )
                }, onClick = {
                    isDropdownExpanded.value = false
                    onSelectAllClick()
                })
                // Same order as the item above: close the menu first, then run the callback passed
                // as onUnselectAllClick.
                DropdownMenuItem(text = {
                    Text(
                        text = stringResource(id = R.string.str_unselect_all),
                        style = BeeFont.SF6,
                        color = LightMode.C20
                    )
                }, onClick = {
                    isDropdownExpanded.value = false
                    onUnselectAllClick()
                })
            }
        }
    }
}

//endregion

@Composable
private fun ColumnScope.SelectionModeMenuContent(
    onRename: () -> Unit,
    onDelete: () -> Unit,
    expanded: MutableState<Boolean>
) {
    // Uses the material DropdownMenuItem, which takes its label as content. Each item runs its
    // action first and then collapses the expanded state owned by the caller. The labels are
    // literal strings, not resources.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DropdownMenuItem(onClick = {
            onRename()
            expanded.value = false
        }) {
            Text(
                modifier = Modifier.padding(end = 16.dp),
                text = "重命名",
                color = LightMode.C2,
                style = BeeFont.LF6,
            )
        }
        DropdownMenuItem(onClick = {
            onDelete()
            expanded.value = false
        }) {
            Text(
                modifier = Modifier.padding(end = 16.dp),
                text = "删除",
                color = LightMode.C2,
                style = BeeFont.LF6,
            )
        }
    }
}

@Composable
private fun NoFileContent() {
    // verticalScroll turns the placeholder into a nested-scroll source. The pullRefresh modifier
    // in FilesScreen needs one to see a drag, even though the content seldom overflows.
    Column(
        modifier = Modifier
                .fillMaxSize()
                .fillMaxSize()
                .verticalScroll(state = rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Fixed 120dp illustration above the "no items" text. The column centres both vertically.
        Image(
            painter = painterResource(id = R.drawable.ic_empty_no_items),
            contentDescription = "No item",
            modifier = Modifier.size(120.dp)
        )
        Text(
            text = stringResource(id = R.string.no_items),
            color = LightMode.C2,
            style = BeeFont.LF6,
        )
    }
}

@Composable
private fun BoxScope.HasFilesContentWithNoOverScrollEffect(
    files: FilesUiState.HasFiles,
    onFolderClick: (FilesUiState.Item.Folder) -> Unit,
    onFileClick: (FilesUiState.Item.File) -> Unit,
    onFileLongClick: (FilesUiState.Item.File) -> Unit,
    onScrollToBottom: () -> Unit,
    onScrolling: (Boolean) -> Unit,
    onBeeFile: (BeeFile) -> Unit,
    onSortHeaderClick: () -> Unit,
) {
    // Providing null for the overscroll configuration removes the stretch or glow at the list
    // ends. The pull-refresh indicator is then the only feedback at the top.
    CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
        HasFilesContent(
            files = files,
            onFolderClick = onFolderClick,
            onFileClick = onFileClick,
            onFileLongClick = onFileLongClick,
            onBeeFile = onBeeFile,
            onScrolling = onScrolling,
            onScrollToBottom = onScrollToBottom,
            onSortHeaderClick = onSortHeaderClick,
        )
    }
}

@Composable
private fun BoxScope.HasFilesContent(
    files: FilesUiState.HasFiles,
    onFolderClick: (FilesUiState.Item.Folder) -> Unit,
    onFileClick: (FilesUiState.Item.File) -> Unit,
    onFileLongClick: (FilesUiState.Item.File) -> Unit,
    onScrollToBottom: () -> Unit,
    onScrolling: (Boolean) -> Unit,
    onBeeFile: (BeeFile) -> Unit,
    onSortHeaderClick: () -> Unit
) {
    // The LazyListState belongs to the UI state object. The scroll position is kept there rather
    // than in this composable, and the scrollbar and bottom detectors read the same instance.
    val listState = files.listState

    // Holds the y position of the top spacer within the list, written on layout. It is only used
    // as a key that rebuilds the offset calculator when it changes.
    val startPaddingState = remember { mutableFloatStateOf(0f) }
    val listTopPaddingDp = 80.dp
    val listTopPadding = listTopPaddingDp.toPx()
    val listBottomPaddingDp = 96.dp
    val listBottomPadding = listBottomPaddingDp.toPx()
    val listHeaderSizeDp = 28.dp
    val listHeaderSize = listHeaderSizeDp.toPx()
    val listItemHeight = 60.dp.toPx()
    val endBottomPadding = 54.dp.toPx()
    // Bottom inset of the scrollbar in pixels: the footer height minus half of the 54dp end
    // padding. In dp that is 96 − 27 = 69.
    val scrollbarBottomPadding = listBottomPadding - endBottomPadding / 2

    // Height of the list in pixels, measured on layout
    val bottomPadding = remember { mutableFloatStateOf(0f) }
    // The height available to the scrollbar track: the measured list height minus its bottom
    // inset. Before the first layout bottomPadding is 0, so the value is negative until
    // onGloballyPositioned runs.
    val adjustedBottomPadding = bottomPadding.floatValue -
            scrollbarBottomPadding

    val totalCount = files.items.size

    // Rebuilt when the item count, loading flag, paddings or start position change. The fixed row
    // height is not a key, since it only changes with density.
    val offsetCalculator = remember(totalCount, startPaddingState.floatValue, listHeaderSize, files.isLoadingMore, listTopPadding, listBottomPadding) {
        // The first list item holds the top spacer and the sort header, so its height is their
        // sum: 80dp + 28dp = 108dp. The loading row and footer heights match the items composed
        // below, so computed offsets line up with the real layout.
        FilesListItemOffsetCalculator(
            itemSize = files.items.size,
            itemHeight = listItemHeight,
            sortHeaderItemHeight = listTopPadding + listHeaderSize,
            isLoadingMore = files.isLoadingMore,
            loadingMoreItemHeight = listHeaderSize,
            footerItemHeight = listBottomPadding,
        )
    }
    // The scrollbar adapter maps listState positions to pixel offsets through the calculator. The
    // slider and scrollbar state are both derived from it.
    val scrollbarAdapter = rememberScrollbarAdapter(listState, offsetCalculator)
    val sliderAdapter: SliderAdapter = rememberSliderAdapter(
        scrollbarAdapter,
        adjustedBottomPadding,
        endBottomPadding,
    )
    // Tracks whether the user is dragging the scrollbar. detectListScrolling reads it to report
    // scrolling from either source.
    val scrollbarState = rememberScrollbarState(scrollbarAdapter)
    // onGloballyPositioned writes the list's own height on every layout. This recomposes the
    // screen with a new adjustedBottomPadding for the slider.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                bottomPadding.floatValue = it.size.height.toFloat()
            },
        state = listState,
    ) {
        // A single leading item holds both the 80dp spacer and the 28dp header, matching
        // sortHeaderItemHeight in the calculator.
        item {
            Spacer(
                modifier = Modifier
                    .height(listTopPaddingDp)
                    .onGloballyPositioned {
                        // Records where the spacer sits inside the list item. A change updates
                        // startPaddingState and rebuilds the calculator.
                        startPaddingState.floatValue = it.positionInParent().y
                    }
            )
            // The sort header shares the leading slot, as the calculator counts it.
            SortRuleHeader(Modifier.height(listHeaderSizeDp), files.sortRuleHeaderState, onSortHeaderClick)
        }
        // The index given to isSelected is the position in files.items. It is one less than the
        // LazyColumn index because of the leading header item.
        itemsIndexed(files.items) { index, item ->
            when (item) {
                is FilesUiState.Item.Folder -> {
                    Folder(
                        folder = item,
                        menuVisible = files.isFileMenuButtonVisible,
                        subtitleUsesModifiedTime = files.isFileSubtitleUsingModifiedTime,
                        onFolderClick = onFolderClick,
                        onMenuClick = onBeeFile,
                    )
                }
                is FilesUiState.Item.File -> {
                    File(
                        file = item,
                        showMenu = files.isFileMenuButtonVisible,
                        showModifiedTime = files.isFileSubtitleUsingModifiedTime,
                        selected = files.selectionModeState.isSelected(index),
                        onClick = onFileClick,
                        onLongClick = onFileLongClick,
                        onMenuClick = onBeeFile,
                    )
                }
                else -> {}
            }
        }
        // The loading row is as tall as the sort header, matching loadingMoreItemHeight. Adding it
        // also raises totalItemsCount, which the auto-scroll effect below uses.
        if (files.isLoadingMore) {
            item {
                LoadingMoreItem(
                    modifier = Modifier.height(listHeaderSizeDp),
                )
            }
        }
        // A 96dp footer leaves room under the last row for the floating button. It is also the
        // footerItemHeight counted by the calculator.
        item {
            Spacer(modifier = Modifier.height(listBottomPaddingDp))
        }
    }
    // Placed at the right edge of the surrounding Box. The pixel inset is converted back to dp so
    // the track ends above the footer area. onGetLabel returns null, so no label is drawn beside
    // the thumb.
    Scrollbar(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .padding(bottom = scrollbarBottomPadding.toDp()),
        listState = listState,
        scrollbarState = scrollbarState,
        scrollbarAdapter = scrollbarAdapter,
        sliderAdapter = sliderAdapter,
        onGetLabel = { null },
    )
    // 檢查有無撥到底部
    detectListScrolledToBottom(listState, onScrollToBottom)
    // Reports combined list and scrollbar scrolling; FilesScreen uses it to hide the floating
    // button.
    detectListScrolling(listState, scrollbarState, onScrolling)

    // Keeps the loading row in view by scrolling to the last item each time loading-more turns on.
    scrolledToBottomWhenLoadingMoreItemShown(
        uiState = files,
        listState = listState,
    )
}

// Content of the files list: the sort rule header, one row per item followed by a
// divider, an optional loading row and a bottom spacer. The measured height of the
// item rows is written to itemHeightState.
private fun LazyListScope.hasFilesContentItems(
    items: List<FilesUiState.Item>,
    state: FilesUiState.HasFiles,
    headerHeight: Dp,
    onSortClick: () -> Unit,
    onFolderClick: (FilesUiState.Item.Folder) -> Unit,
    onMenuClick: (BeeFile) -> Unit,
    onClick: (BeeFile) -> Unit,
    onSelect: (BeeFile) -> Unit,
    itemHeightState: MutableFloatState,
    loadingHeight: Dp,
    footerHeight: Dp
) {
    // Header item with its own height parameter. Unlike HasFilesContent, no top spacer shares this
    // slot.
    item {
        SortRuleHeader(
            modifier = Modifier.height(headerHeight),
            state = state.sortRuleHeaderState,
            onClick = onSortClick
        )
    }

    // Rows are built by index so the same index can be passed to isSelected. Each row is followed
    // by its divider inside the same list item.
    items(items.size) { index ->
        val item = items[index]
        val itemModifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 60.dp)
            .onGloballyPositioned {
                // Every row writes its measured height into the same state, so the value holds
                // whichever row was laid out last. The rows have a 60dp minimum height.
                itemHeightState.floatValue = it.size.height.toFloat()
            }
        when (item) {
            is FilesUiState.Item.Folder -> Folder(
                modifier = itemModifier,
                folder = item,
                menuVisible = state.isFileMenuButtonVisible,
                subtitleUsesModifiedTime = state.isFileSubtitleUsingModifiedTime,
                onFolderClick = onFolderClick,
                onMenuClick = onMenuClick
            )

            is FilesUiState.Item.File -> File(
                modifier = itemModifier,
                file = item,
                showMenu = state.isFileMenuButtonVisible,
                showModifiedTime = state.isFileSubtitleUsingModifiedTime,
                selected = state.selectionModeState.isSelected(index),
                onClick = { onClick(it.beeFile) },
                onLongClick = { onSelect(it.beeFile) },
                onMenuClick = onMenuClick
            )
        }

        // The divider starts 65dp from the left, so it runs under the text column rather than the
        // icon.
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(modifier = Modifier.width(65.dp))
            DividerLine()
        }
    }

    // Height comes from the loadingHeight parameter, so it can differ from the header height.
    if (state.isLoadingMore) {
        item {
            LoadingMoreItem(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(loadingHeight)
            )
        }
    }

    item {
        Spacer(
            modifier = Modifier
                .height(footerHeight)
        )
    }
}

// A folder row; disabled folders are drawn translucent and only enabled, clickable folders react to taps.
@Composable
private fun Folder(
    modifier: Modifier = Modifier,
    folder: FilesUiState.Item.Folder,
    menuVisible: Boolean,
    subtitleUsesModifiedTime: Boolean,
    onFolderClick: (FilesUiState.Item.Folder) -> Unit,
    onMenuClick: (BeeFile) -> Unit
) {
    // Disabled folders are drawn at 40% opacity. Taps need both isEnable and isClickable, so a
    // folder that is enabled but not clickable looks normal yet ignores taps.
    Row(
        modifier = modifier
            .alpha(if (folder.isEnable) 1.0f else 0.4f)
            .clickable(enabled = folder.isEnable && folder.isClickable) {
                onFolderClick(folder)
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.size(16.dp))
        BeeFileIcon(folder.beeFile)
        Spacer(modifier = Modifier.size(16.dp))
        FileDescription(
            modifier = Modifier.weight(1.0f),
            beeFile = folder.beeFile,
            showModifiedTime = subtitleUsesModifiedTime
        )
        // The menu button's own enabled flag depends only on menuVisible. When visible, it still
        // responds on a disabled folder.
        FileMenuButton(menuVisible) {
            onMenuClick(folder.beeFile)
        }
    }
}

@Composable
private fun File(
    modifier: Modifier = Modifier,
    file: FilesUiState.Item.File,
    showMenu: Boolean,
    showModifiedTime: Boolean,
    selected: Boolean,
    onClick: (FilesUiState.Item.File) -> Unit,
    onLongClick: (FilesUiState.Item.File) -> Unit,
    onMenuClick: (BeeFile) -> Unit
) {
    // A disabled file turns off both tap and long press, because combinedClickable gets the same
    // flag.
    val enable = file.isEnable
    // Selection swaps the row background; opacity depends only on enablement. A selected disabled
    // file is therefore highlighted and faded at the same time.
    Row(
        modifier = modifier
            .alpha(if (file.isEnable) 1.0f else 0.4f)
            .background(if (selected) LightMode.C15 else LightMode.C18)
            .combinedClickable(
                enabled = enable,
                onClick = { onClick(file) },
                onLongClick = { onLongClick(file) }
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.size(16.dp))
        // The icon gets the selected flag, and its border is drawn only when the file is not
        // selected.
        BeeFileIcon(beeFile = file.beeFile, selected = selected, showBorder = !selected)
        Spacer(Modifier.size(16.dp))
        FileDescription(
            modifier = Modifier.weight(weight = 1.0f),
            beeFile = file.beeFile,
            showModifiedTime = showModifiedTime
        )
        // The menu button sits outside combinedClickable's reach because its Box swallows clicks.
        // A tap on it never selects or opens the file.
        FileMenuButton(visible = showMenu) { onMenuClick(file.beeFile) }
    }
}

@Composable
fun FileDescription(modifier: Modifier, beeFile: BeeFile, showModifiedTime: Boolean) {
    // The name and one subtitle line sit between equal 12dp spacers. The subtitle shows the
    // modified time when showModifiedTime is true and the size otherwise.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(12.dp))
        FileName(
            name = beeFile.name
        )
        if (showModifiedTime) {
            FileModifiedTime(time = beeFile.modifiedTime)
        } else {
            FileSize(file = beeFile)
        }
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
fun FileName(
    name: String
) {
    MiddleEllipsisText(
        text = name,
        color = LightMode.C1,
        textAlign = TextAlign.Center,
        style = BeeFont.LF6,
    )
}

@Composable
private fun FileModifiedTime(time: Long) {
    // Date expects milliseconds since the epoch, so the seconds value is multiplied by 1000. For
    // example, 1,700,000,000 s becomes 1,700,000,000,000 ms.
    val context = LocalContext.current
    // modifiedTime is in seconds
    FileSubtitle(text = DateUtil.getDateTimeString(context, Date(time * 1000), true, true))
}

@Composable
private fun FileSize(file: BeeFile) {
    // The size text comes from the displaySize extension on BeeFile.
    FileSubtitle(text = file.displaySize)
}

@Composable
private fun FileSubtitle(text: String) {
    val context = LocalContext.current
    // A centred, smaller-font secondary line in the muted colour, shared by the time and size
    // subtitles.
    Text(
        text = text,
        color = LightMode.C2,
        textAlign = TextAlign.Center,
        style = BeeFont.LF8
    )
}

@Composable
private fun FileMenuButton(visible: Boolean, onClick: () -> Unit) {
  // A remembered interaction source with no indication lets the outer Box take clicks without
  // drawing a ripple.
  val interactionSource = remember { MutableInteractionSource() }
  Box(
    Modifier
      .width(56.dp)
      .fillMaxHeight()
      // Swallows clicks on the surrounding area without showing an indication.
      .clickable(interactionSource = interactionSource, indication = null) {}
  ) {
    // When hidden, the button is transparent and disabled but keeps its 56dp slot. Text widths in
    // the row therefore stay the same when the menu is toggled. The 16dp padding leaves 24dp for
    // the icon.
    IconButton(
      onClick = { onClick() },
      modifier = Modifier
        .size(56.dp)
        .padding(16.dp)
        .alpha(if (visible) 1f else 0f),
      enabled = visible
    ) {
      Icon(
        imageVector = Icons.Filled.MoreVert,
        contentDescription = null
      )
    }
  }
}

@Composable
private fun LoadingMoreItem(modifier: Modifier = Modifier) {
  // The spinner is centred inside 16dp padding. The caller's modifier sets the row height.
  Box(modifier.padding(16.dp)) {
    CircularProgressIndicator(Modifier.align(Alignment.Center))
  }
}

@Composable
private fun FloatingButton(
  visible: Boolean, enabled: Boolean, offset: IntOffset, onClick: () -> Unit
) {
  // offset is applied before fillMaxSize, so the whole full-screen box moves, carrying the button
  // at bottom-end with 20dp padding. The lambda form reads the offset at placement.
  Box(
    contentAlignment = Alignment.BottomEnd,
    modifier = Modifier
      .offset { offset }
      .fillMaxSize()
      .padding(20.dp)
  ) {
    // Scales the button in and out instead of removing it at once when the list starts or stops
    // scrolling.
    AnimatedVisibility(
      visible = visible,
      enter = scaleIn(),
      exit = scaleOut()
    ) {
      // A 56dp black circle with no content padding. enabled comes from isFloatingButtonEnable, so
      // the button can be visible and still ignore taps.
      Button(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        border = null,
        contentPadding = PaddingValues(0.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = Color.Black,
        ),
        elevation = ButtonDefaults.elevatedButtonElevation(
          defaultElevation = 1.dp,
        ),
        modifier = Modifier
          .size(56.dp)
          .background(Color.Black, shape = CircleShape)
      ) {
        Icon(
          imageVector = Icons.Outlined.Add,
          tint = Color.White,
          contentDescription = null
        )
      }
    }
  }
}

@Composable
fun DownloadCacheDialog(
    dialogState: DownloadCacheDialogState,
    onCancelClick: () -> Unit,
    onDismissingEnd: () -> Unit,
) {
    // The animation target, held locally and set during composition by the branches below.
    // animateFloatAsState eases the shown value toward it over 200ms.
    var progress by remember { mutableStateOf(0f) }
    val animateProgressWatcher by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(200, easing = BeeEasing.DEFAULT_EASING),
        label = "DownloadCacheDialog",
    )

    // Nothing is composed unless the state is Shown, including the dismissal detector at the end.
    // The remembered progress survives, though, as long as this composable stays in the tree.
    if (dialogState is DownloadCacheDialogState.Shown) {
        // Dismiss requests are ignored; the dialog closes only through its own state.
        Dialog(
            onDismissRequest = { /* nothing */ },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = LightMode.C18, shape = RoundedCornerShape(8.dp)),
            ) {
                Text(
                    text = stringResource(R.string.download),
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                    color = LightMode.C1,
                    style = BeeFont.LF3,
                )
                // Shows the animated value, so the percentage rises smoothly with the bar rather
                // than jumping to each new download value.
                Text(
                    text = StringUtil.convertProgressToPercentage(animateProgressWatcher),
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 8.dp)
                        .align(Alignment.End),
                    color = LightMode.C1,
                    style = BeeFont.LF7,
                )

                // Preparing resets the target to 0 and shows an indeterminate bar. Downloading
                // follows the state's progress, and Dismissing pushes the target to 1 so the bar
                // fills before closing. Any other Shown subtype leaves the target and bar as they
                // are.
                when (dialogState) {
                    is DownloadCacheDialogState.Shown.Preparing -> {
                        progress = 0f
                        PreparingProgress()
                    }

                    is DownloadCacheDialogState.Shown.Downloading -> {
                        progress = dialogState.progress
                        DownloadingProgress(animateProgressWatcher)
                    }

                    is DownloadCacheDialogState.Shown.Dismissing -> {
                        progress = 1f
                        DownloadingProgress(animateProgressWatcher)
                    }

                    else -> { /* nothing */ }
                }

                // A 40dp gap separates the progress bar from the cancel action.
                Spacer(Modifier.size(40.dp))
                // Cancel is a clickable text, not a button. It only calls onCancelClick; the
                // dialog stays until the caller changes dialogState.
                Text(
                    text = stringResource(R.string.str_cancel),
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 16.dp)
                        .align(Alignment.End)
                        .clickable { onCancelClick() },
                    color = LightMode.C20,
                    style = BeeFont.LF7,
                )
            }
        }
        // Placed outside the Dialog content but inside the Shown branch, so it gets every animated
        // frame while the dialog is up.
        detectDownloadCacheDialogDismissingEnd(animateProgressWatcher, dialogState, onDismissingEnd)
    }
}

@Composable
private fun PreparingProgress() {
    // No progress value is passed, so the bar runs indeterminately while preparing.
    LinearProgressIndicator(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        color = LightMode.C20,
        trackColor = LightMode.C11.copy(alpha = 0.5f),
    )
}

@Composable
private fun DownloadingProgress(progress: Float) {
    // Determinate bar driven by the animated fraction, for example 0.42 fills 42% of the track.
    LinearProgressIndicator(
        progress = progress,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        color = LightMode.C20,
        trackColor = LightMode.C11.copy(alpha = 0.5f),
    )
}

@Composable
fun detectListScrolledToBottom(listState: LazyListState, onScrollToBottom: () -> Unit) {
    // Re-evaluated on each composition. The effect is keyed on the boolean, so the callback runs
    // once per change from false to true. It also runs at first composition if the list already
    // starts at the bottom.
    val atBottom = listState.isAtBottom()
    LaunchedEffect(atBottom) {
        if (atBottom) {
            onScrollToBottom()
        }
    }
}

// Scrolls the list to its end once the loading-more item appears.
@Composable
fun scrolledToBottomWhenLoadingMoreItemShown(uiState: FilesUiState.HasFiles, listState: LazyListState) {
    // Keyed on the state object, so a new HasFiles instance cancels and restarts the collector.
    // distinctUntilChanged stops repeated true values from scrolling again within one collector.
    LaunchedEffect(uiState) {
        snapshotFlow { uiState.isLoadingMore }
            .distinctUntilChanged()
            .collect { isLoadingMore ->
                if (isLoadingMore) {
                    // totalItemsCount − 1 is the last index, the footer spacer, so the loading row
                    // above it comes into view. coerceAtLeast(0) keeps the index at 0 when layout
                    // reports no items yet.
                    listState.animateScrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                }
            }
    }
}

@Composable
private fun detectDownloadCacheDialogDismissingEnd(
    animatedProgress: Float,
    state: DownloadCacheDialogState,
    onDismissingEnd: () -> Unit
) {
    // The animated value changes every frame, so the effect rechecks often. The callback fires
    // only when the value is exactly 1f and the state is Dismissing, which happens once the fill
    // animation settles at its target.
    LaunchedEffect(animatedProgress, state) {
        val isDismissingEnd = animatedProgress == 1f && state is DownloadCacheDialogState.Shown.Dismissing
        if (isDismissingEnd) {
            onDismissingEnd()
        }
    }
}

@Composable
fun detectListScrolling(
    listState: LazyListState,
    scrollbarState: ScrollbarState,
    onScrolling: (Boolean) -> Unit
) {
    // Both flags are read during composition, so a change in either recomposes this helper.
    val isListScrolling = listState.isScrolling()
    val isScrollbarScrolling = scrollbarState.isScrollingByScrollbar
    // Keyed on both flags, so the callback runs once per change and reports their OR. For example,
    // if the list stops while the scrollbar is still being dragged, true is reported again.
    LaunchedEffect(isListScrolling, isScrollbarScrolling) {
        onScrolling(isListScrolling || isScrollbarScrolling)
    }
}
