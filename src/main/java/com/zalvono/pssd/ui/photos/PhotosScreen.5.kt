package com.zalvono.pssd.ui.photos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.extension.toDp
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.ContentMarginBox
import com.zalvono.pssd.ui.files.SelectionModeState
import kotlin.math.abs

@Composable
private fun GroupItem(
    group: PhotosUiState.Item.Group,
    enabled: Boolean,
    selected: Boolean,
    canSelect: Boolean,
    onHeight: (Float) -> Unit = {},
    onClick: (PhotosUiState.Item.Group) -> Unit
) {
    // Keyed on onHeight so the positioning modifier keeps the same lambda across recompositions
    // unless the callback changes.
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
            // Weighted spacer pushes the select icon to the end of the row.
            Spacer(modifier = Modifier.weight(1f, true))
            if (enabled) {
                ContentMarginBox(horizontalWidth = 8.dp, topHeight = 1.dp) {
                    SelectIcon(
                        selected = selected,
                        modifier = Modifier.alpha(if (canSelect) 1f else 0.4f),
                        active = true
                    )
                }
            }
        }
    }
}

@Composable
private fun photosListItem(
    items: List<PhotosUiState.Item>,
    selection: SelectionModeState,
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
                selection = selection,
                photos = item,
                size = itemSize,
                timeUnit = timeUnit,
                arrangement = Arrangement.spacedBy(spacing),
                onClick = onPhotoClick,
                onSelect = onPhotoSelect
            )
        }

        is PhotosUiState.Item.Photo -> {
            // While selecting, a photo stays enabled only while the absolute scrollbar delta is
            // under 150, so a large scrollbar move does not also trigger photo clicks.
            val nonePressed = abs(scrollbar.scrollDeltaByIsScrollingByScrollbar) < 150f
            PhotosItem(
                photo = item,
                size = itemSize,
                timeUnit = timeUnit,
                enabled = !isSelecting || nonePressed,
                selectable = selection.isEnable,
                selected = selection.isSelected(item.listIndex),
                visible = selection.selectedItemCount != 500 || selection.isSelected(item.listIndex),
                onClick = onPhotoClick,
                onSelect = onPhotoSelect
            )
        }

        is PhotosUiState.Item.Footer -> {
            Spacer(modifier = Modifier.size(footerHeight.toDp()))
        }
    }
}
