package com.zalvono.pssd.ui.files

import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.extension.toDp
import com.zalvono.pssd.extension.toPx
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.Scrollbar
import com.zalvono.pssd.ui.common.rememberScrollbarAdapter
import com.zalvono.pssd.ui.common.scrollbar.adapter.rememberSliderAdapter
import com.zalvono.pssd.ui.common.scrollbar.adapter.SliderAdapter
import com.zalvono.pssd.ui.photos.rememberScrollbarState

@Composable
private fun ColumnScope.SelectionModeMenuContent(
    onRename: () -> Unit,
    onDelete: () -> Unit,
    expanded: MutableState<Boolean>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Runs the callback first, then closes the menu by clearing expanded.
        DropdownMenuItem(onClick = {
            onRename()
            expanded.value = false
        }) {
            Text(
                modifier = Modifier.padding(end = 16.dp),
                text = "重命名",
                color = LightMode.C2_0d7,
                style = BeeFont.LF6,
            )
        }
        // Same order as rename: run the callback, then close the menu.
        DropdownMenuItem(onClick = {
            onDelete()
            expanded.value = false
        }) {
            Text(
                modifier = Modifier.padding(end = 16.dp),
                text = "删除",
                color = LightMode.C2_0d7,
                style = BeeFont.LF6,
            )
        }
    }
}

@Composable
private fun NoFileContent() {
    Column(
        modifier = Modifier
                .fillMaxSize()
                .fillMaxSize()
                .verticalScroll(state = rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Image(
            painter = painterResource(id = R.drawable.ic_empty_no_items),
            contentDescription = "No item",
            modifier = Modifier.size(120.dp)
        )
        Text(
            text = stringResource(id = R.string.no_items),
            color = LightMode.C2_0d7,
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
    onRefresh: () -> Unit,
) {
    // With a null overscroll configuration, the list below shows no overscroll effect.
    CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
        HasFilesContent(
            files = files,
            onFolderClick = onFolderClick,
            onFileClick = onFileClick,
            onFileLongClick = onFileLongClick,
            onBeeFile = onBeeFile,
            onScrolling = onScrolling,
            onScrollToBottom = onScrollToBottom,
            onRefresh = onRefresh,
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
    onRefresh: () -> Unit
) {
    // The list state comes from the UI state instead of being remembered here.
    val listState = files.listState

    val startPaddingState = remember { mutableFloatStateOf(0f) }
    val listTopPaddingDp = 80.dp
    val listTopPadding = listTopPaddingDp.toPx()
    val listBottomPaddingDp = 96.dp
    val listBottomPadding = listBottomPaddingDp.toPx()
    val listHeaderSizeDp = 28.dp
    val listHeaderSize = listHeaderSizeDp.toPx()
    val endBottomPadding = 54.dp.toPx()
    // Gap kept below the scrollbar: the list's bottom spacer less half of endBottomPadding. At
    // density 2 this is 192 - 54 = 138 px.
    val scrollbarBottomPadding = listBottomPadding - endBottomPadding / 2

    // Height of the list in pixels, measured on layout
    val bottomPadding = remember { mutableFloatStateOf(0f) }
    // Measured list height less the scrollbar's bottom gap, passed to the slider adapter. It is
    // negative until the first layout writes bottomPadding. For a 1000 px list at density 2 it is
    // 1000 - 138 = 862 px.
    val adjustedBottomPadding = bottomPadding.floatValue -
            scrollbarBottomPadding

    val totalCount = files.items.size

    // These keys rebuild the calculator whenever the item count, the top spacer's position, the
    // loading row or any pixel size changes. Every offset it reports is tied to those inputs.
    val offsetCalculator = remember(totalCount, startPaddingState.floatValue, listHeaderSize, files.isLoadingMore, listTopPadding, listBottomPadding) {
        FilesListItemOffsetCalculator(
            totalCount = files.items.size,
            listOffset = startPaddingState.floatValue,
            listHeaderSize = listHeaderSize,
            isLoadingMore = files.isLoadingMore,
            topPadding = listTopPadding,
            bottomPadding = listBottomPadding,
        )
    }
    val scrollbarAdapter = rememberScrollbarAdapter(listState, offsetCalculator)
    val sliderAdapter: SliderAdapter = rememberSliderAdapter(
        scrollbarAdapter,
        adjustedBottomPadding,
        endBottomPadding,
    )
    val scrollbarState = rememberScrollbarState(scrollbarAdapter)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                // Runs on each layout. The state write causes adjustedBottomPadding and the slider
                // adapter to be recomputed.
                bottomPadding.floatValue = it.size.height.toFloat()
            },
        state = listState,
    ) {
        // The leading spacer height must stay equal to listTopPaddingDp, since the calculator is
        // told the same value as topPadding.
        item {
            Spacer(
                modifier = Modifier
                    .height(listTopPaddingDp)
                    .onGloballyPositioned {
                        // Records the y offset of the leading spacer within its parent. This state
                        // is a key of the offset calculator above, so each change here rebuilds
                        // it.
                        startPaddingState.floatValue = it.positionInParent().y
                    }
            )
        }
        items(files.items) { item ->
            when (item) {
                is FilesUiState.Item.Folder -> {
                    FilesListFolderContent(
                        folder = item,
                        onClick = {
                            onFolderClick(item)
                        },
                    )
                }
                is FilesUiState.Item.File -> {
                    FilesListFileContent(
                        file = item,
                        onClick = {
                            onFileClick(item)
                        },
                        onLongClick = {
                            onFileLongClick(item)
                        },
                        onMoreClick = {
                            onBeeFile(item.beeFile)
                        },
                    )
                }
                else -> {}
            }
        }
        // The loading row is sized by listHeaderSizeDp. The calculator counts a row of
        // listHeaderSize only while isLoadingMore is true, so both must change together.
        if (files.isLoadingMore) {
            item {
                LoadingMoreItem(
                    modifier = Modifier.height(listHeaderSizeDp),
                    onRetry = onRefresh,
                )
            }
        }
        // The trailing spacer height must stay equal to listBottomPaddingDp, which the calculator
        // receives as bottomPadding.
        item {
            Spacer(modifier = Modifier.height(listBottomPaddingDp))
        }
    }
    // The bottom padding is the same scrollbarBottomPadding already subtracted from
    // adjustedBottomPadding.
    Scrollbar(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .padding(bottom = scrollbarBottomPadding.toDp()),
        listState = listState,
        scrollbarState = scrollbarState,
        scrollbarAdapter = scrollbarAdapter,
        sliderAdapter = sliderAdapter,
        thumbContent = { null },
    )
    // 檢查有無撥到底部
    detectListScrolledToBottom(listState, onScrollToBottom)
    detectListScrolling(listState, scrollbarState, onScrolling)

    scrolledToBottomWhenLoadingMoreItemShown(
        uiState = files,
        listState = listState,
    )
}
