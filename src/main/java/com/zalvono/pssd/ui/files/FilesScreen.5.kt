package com.zalvono.pssd.ui.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.common.BeeFileIcon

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
    // The header takes the first slot, so the item at items[index] sits at list position index +
    // 1.
    item {
        SortRuleHeader(
            modifier = Modifier.height(headerHeight),
            state = state.sortRuleHeaderState,
            onClick = onSortClick
        )
    }

    // Rows are keyed by position, and selection is looked up by the same index, so the selection
    // must follow the order of items.
    items(items.size) { index ->
        val item = items[index]
        val itemModifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 60.dp)
            .onGloballyPositioned {
                // Every row writes the same state, so it holds the pixel height of whichever row
                // was placed last. It only stands for all rows while they share one height, which
                // is at least 60dp.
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
                menuVisible = state.isFileMenuButtonVisible,
                subtitleUsesModifiedTime = state.isFileSubtitleUsingModifiedTime,
                selected = state.selectionModeState.isSelected(index),
                onFileClick = onClick,
                onFileSelect = onSelect,
                onMenuClick = onMenuClick
            )
        }

        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Indents the divider by 65dp instead of drawing it full width.
            Spacer(modifier = Modifier.width(65.dp))
            DividerLine()
        }
    }

    if (state.isLoadingMore) {
        item {
            LoadingMoreItem(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(loadingHeight)
            )
        }
    }

    // Always added, even when items is empty.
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
    // A folder is drawn at 0.4 alpha when disabled. Taps need both isEnable and isClickable.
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
        // Weight 1 takes the remaining width, which keeps the menu button at the end of the row.
        FileDescription(
            modifier = Modifier.weight(1.0f),
            beeFile = folder.beeFile,
            subtitleUsesModifiedTime = subtitleUsesModifiedTime
        )
        // Only the row's own tap is gated by isEnable, so the menu callback is not blocked here
        // for disabled folders.
        FileMenuButton(menuVisible) {
            onMenuClick(folder.beeFile)
        }
    }
}
