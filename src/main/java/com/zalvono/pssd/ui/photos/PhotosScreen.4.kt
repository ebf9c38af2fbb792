package com.zalvono.pssd.ui.photos

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.extension.getLastCompletelyVisibleItemIndex
import com.zalvono.pssd.extension.getMiddleVisibleItemIndex
import com.zalvono.pssd.extension.toDp
import com.zalvono.pssd.extension.toPx
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.common.ItemOffsetCalculator
import com.zalvono.pssd.ui.common.Scrollbar
import com.zalvono.pssd.ui.common.rememberScrollbarAdapter
import com.zalvono.pssd.ui.common.scrollbar.adapter.rememberSliderAdapter
import com.zalvono.pssd.ui.files.SelectionModeState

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
    val coroutineScope = rememberCoroutineScope()

    val screenWidth = configuration.screenWidthDp.dp
    // One cell per grid column. Example: 360dp screen and gridSize 4 give 90dp.
    val itemSize = remember(screenWidth, gridSize) { screenWidth / gridSize }
    val spacing = remember(timeUnit) {
        when (timeUnit) {
            PhotosTimeUnit.Year -> 0.dp
            else -> 2.dp
        }
    }
    val initialGroupHeaderHeight = 42.dp.toPx()
    // Starts from a 42dp estimate. The measured header height replaces it on layout, which also
    // rebuilds the offset calculator.
    var groupHeaderHeight by remember { mutableFloatStateOf(initialGroupHeaderHeight) }
    val photosItemHeightPx = itemSize.toPx()
    // Space kept free below the list for the time unit bar
    val bottomPadding = timeUnitBarState.height + 14.dp.toPx()
    val spacingPx = spacing.toPx()
    // Stays 0 until the list is first laid out, so the slider track height depends on the first
    // layout pass.
    var containerSize by remember { mutableFloatStateOf(0f) }
    val sliderTrackHeight = containerSize - bottomPadding
    val sliderMinHeight = 54.dp.toPx()

    val listState = rememberLazyListState()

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
    val scrollbarAdapter =
        rememberScrollbarAdapter(listState, itemOffsetCalculator)
    val sliderAdapter =
        rememberSliderAdapter(scrollbarAdapter, sliderTrackHeight, sliderMinHeight)
    val scrollbarState = rememberScrollbarState(scrollbarAdapter)
    // True while either the list itself or the scrollbar drag is moving the content.
    val isScrollingUi = remember(listState.isScrollInProgress, scrollbarState.isScrollingByScrollbar) {
        listState.isScrollInProgress || scrollbarState.isScrollingByScrollbar
    }

    LazyColumn(
        state = listState,
        modifier = Modifier
            .nestedScroll(scrollbarState.nestedScrollConnection)
            .onGloballyPositioned { coordinates ->
                containerSize = coordinates.size.height.toFloat()
            }
            .pointerInput(photosItemHeightPx, list.size) {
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
        items(
            list.size,
            key = { it },
            contentType = { list[it]::class.java.simpleName }
        ) { index ->
            when (val item = list[index]) {
                is PhotosUiState.Item.Group -> {
                    val label = remember(item.timeGroup, timeUnit) {
                        item.timeGroup.timestamp.formatDateTime(
                            DateTimeFormat.TUNB
                        )
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .onGloballyPositioned { coordinates ->
                                groupHeaderHeight = coordinates.size.height.toFloat()
                            }
                            .background(BeeDriveTheme.colorScheme.background)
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
                                style = BeeDriveTheme.typography.titleLG,
                                color = BeeDriveTheme.colorScheme.onSurface,
                            )

                            AnimatedVisibility(
                                visible = selectionModeState.isSelectionMode
                            ) {
                                Button(
                                    icon = if (item.selectAllState == SelectAllState.SelectAll) {
                                        R.drawable.ic_checkbox
                                    } else {
                                        R.drawable.ic_checkbox_check
                                    },
                                    text = if (item.selectAllState == SelectAllState.SelectAll) {
                                        stringResource(R.string.album_select_all)
                                    } else {
                                        stringResource(R.string.album_deselect_all)
                                    },
                                    ButtonStyle(),
                                    buttonSize = ButtonSize.MEDIUM,
                                    modifier = Modifier.padding(end = 8.dp),
                                    contentPadding = PaddingValues(horizontal = 10.dp),
                                    onClick = { onGroupClick(item) }
                                )
                            }
                        }
                    }
                }

                is PhotosUiState.Item.Photos -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // photoIndex here is the position within this row, not the photo's own
                        // photoIndex.
                        item.itemsWithCenterOffsetX.forEachIndexed { photoIndex, itemWithCenterOffsetX ->
                            PhotosListItem(
                                photo = itemWithCenterOffsetX.item,
                                selectionMode = selectionModeState.isSelectionMode,
                                isSelected = itemWithCenterOffsetX.item.selected(
                                    selectionModeState.selectedItems
                                ),
                                timeUnit = timeUnit,
                                isScrolling = isScrollingUi,
                                thumbnailCenterPosition = { offsetAbs ->
                                    Offset(
                                        x = offsetAbs.x + itemWithCenterOffsetX.centerOffsetX,
                                        y = offsetAbs.y + itemWithCenterOffsetX.centerOffsetY
                                    )
                                },
                                thumbnailBound = { boundAbs ->
                                    Rect(
                                        offset = Offset(
                                            boundAbs.left + itemWithCenterOffsetX.boundOffsetStartX,
                                            boundAbs.top
                                        ),
                                        size = Size(
                                            boundAbs.width - itemWithCenterOffsetX.boundOffsetSumX,
                                            boundAbs.height
                                        )
                                    )
                                },
                                modifier = Modifier.width(itemSize),
                                onPhotoClick = { onPhotoClick(it) },
                                onPhotoSelect = { onPhotoSelect(it) }
                            )
                            // Spacing goes only between photos. A row of 4 gets 3 gaps and no
                            // trailing one.
                            if (photoIndex != item.itemsWithCenterOffsetX.size - 1) {
                                Space(spacing)
                            }
                        }
                    }
                }

                else -> {}
            }
        }
    }
    // The bottom padding stops the scrollbar track above the time unit bar.
    Scrollbar(
        with(scope) { Modifier.align(Alignment.CenterEnd) }
            .padding(bottom = bottomPadding.toDp()),
        listState,
        scrollbarState,
        scrollbarAdapter,
        sliderAdapter,
        {
            // An empty list must return early: coerceIn(0, -1) would throw because its minimum
            // exceeds its maximum.
            if (list.isEmpty()) {
                null
            } else {
                // The label comes from the last fully visible item, clamped into the list's
                // bounds.
                listState.getLastCompletelyVisibleItemIndex()
                    ?.coerceIn(0, list.size - 1)
                    ?.let {
                        list[it].scrollbarLabel
                    }
            }
        }
    )

    val middleVisibleItemIndex = listState.getMiddleVisibleItemIndex()
    detectListMiddleBeePhotoChanged(list, middleVisibleItemIndex) {
        onMiddleBeePhotoChanged(it)
    }

    // Keyed on the request, so a new request triggers one scroll attempt and a null request
    // returns at once.
    LaunchedEffect(scrollListRequest) {
        val beePhoto = (scrollListRequest ?: return@LaunchedEffect).scrollTarget
        listState.scrollList(
            list,
            beePhoto,
            containerSize,
            photosItemHeightPx,
        )
        // Cleared after the attempt so the same request is not replayed on later launches.
        onClearScrollListRequest()
    }

    // Also reports the initial value once, not only changes.
    LaunchedEffect(isScrollingUi) {
        onScrolling(isScrollingUi)
    }
}

private class PhotosListItemOffsetCalculator(
    private val list: List<PhotosUiState.Item>,
    private val gridSize: Int,
    private val groupHeaderHeight: Float,
    private val photosItemHeight: Float,
    private val bottomPadding: Float,
    private val linePadding: Float
) : ItemOffsetCalculator {
    override fun getItemHeight(itemIndex: Int): Float {
        return when (list[itemIndex]) {
            is PhotosUiState.Item.Photos -> {
                // A photo row counts one line of spacing with it. A header counts only its own
                // height.
                photosItemHeight + linePadding
            }

            is PhotosUiState.Item.Group -> {
                groupHeaderHeight
            }

            else -> 0f
        }
    }

    /**
     * isScrolling does not affect the result. Example: 2 headers of 42 and 10 rows of 120 + 2 give
     * 84 + 1220 + bottomPadding.
     */
    override fun getTotalHeight(isScrolling: Boolean): Float {
        return list.indices.sumOf { getItemHeight(it).toDouble() }
            .toFloat() + bottomPadding
    }

    override suspend fun getSourceElementOffset(
        list: LazyListState,
        itemIndex: Int
    ): Float? {
        // Only items currently laid out yield an offset. Any other index gives null.
        val target = list.layoutInfo.visibleItemsInfo.firstOrNull { it.index == itemIndex }

        return target?.offset?.toFloat()
    }
}

suspend fun LazyListState.scrollList(
    list: List<PhotosUiState.Item>,
    scrollTarget: BeePhoto?,
    containerSize: Float,
    photosItemHeightPx: Float,
) = when (val target = list.fold(
    0 to PhotosScrollTarget(
        scrollTarget,
        allLoaded = false
    )
) { (i, target), item ->
    when {
        // Once a match is recorded, the rest of the list is passed through untouched, so the first
        // matching item in list order wins.
        target.allLoaded -> return@fold i to target
        item is PhotosUiState.Item.Photos -> {
            val index = item.itemsWithCenterOffsetX.indexOfFirst { itemWithCenterOffset ->
                itemWithCenterOffset.item.beePhoto.same(target.targetPhoto)
            }
            // The index passed on is i, the position of this item in list, taken before the
            // counter moves on.
            i + 1 to if (index >= 0) {
                // Row centre in list coordinates minus half the viewport, so the target row lands
                // near the vertical middle. Example: centerOffsetY 0, row height 120, container
                // 1000 gives 0 + 60 - 500 = -440.
                val offset = item.itemsWithCenterOffsetX[index].centerOffsetY + photosItemHeightPx / 2 - containerSize / 2
                target.scroll(i, offset, allLoaded = true)
            } else {
                target
            }
        }

        item is PhotosUiState.Item.Group -> {
            val index = item.photos.indexOfFirst { photo ->
                photo.beePhoto.same(target.targetPhoto)
            }
            i + 1 to if (index >= 0) {
                // A header whose group holds the photo is scrolled to with no offset, so the
                // header sits at the top edge.
                target.scroll(i, 0f, allLoaded = true)
            } else {
                target
            }
        }

        else -> i + 1 to target
    }
}.second) {
    is PhotosScrollTarget.Scroll -> {
        // A negative index performs no scroll. Otherwise the index is clamped to lastIndex,
        // because list may have shrunk since the target was computed.
        if (target.listIndex >= 0) {
            scrollToItem(
                target.listIndex.coerceAtMost(list.lastIndex),
                target.listOffset.toInt()
            )
        }
    }

    // Retry scrolls nothing here.
    PhotosScrollTarget.Retry -> Unit
}

@Composable
fun detectListMiddleBeePhotoChanged(
    list: List<PhotosUiState.Item>,
    middleVisibleItemIndex: Int?,
    onChanged: (BeePhoto) -> Unit
) {
    // The middle photo of the middle visible row is reported. Example: 4 photos give index 2.
    // Headers report nothing. This runs on every recomposition with a middle index, so onChanged
    // can receive the same photo repeatedly.
    middleVisibleItemIndex?.let { list.getOrNull(it) }?.let {
        when (it) {
            is PhotosUiState.Item.Photos -> it.items.getOrNull(it.items.size / 2)
            else -> null
        }
    }?.beePhoto?.let(onChanged)
}
