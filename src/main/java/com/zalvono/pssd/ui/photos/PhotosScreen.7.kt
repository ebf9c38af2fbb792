package com.zalvono.pssd.ui.photos

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.files.SelectionModeState

/**
 * Lays out one row of photos; every photo is checkable, and selection is looked up by each photo's
 * listIndex, not its position in the row.
 */
@Composable
private fun PhotosItems(
    state: SelectionModeState<BeePhoto>,
    photos: PhotosUiState.Item.Photos,
    size: Float,
    unit: PhotosTimeUnit,
    horizontal: Arrangement.Horizontal,
    onClick: (PhotosUiState.Item.Photo) -> Unit,
    onLongClick: (PhotosUiState.Item.Photo) -> Unit
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = horizontal
    ) {
        // listIndex indexes the whole photo list, so the same selection state stays correct
        // whichever row a photo lands in.
        photos.items.forEach { photo ->
            PhotosItem(
                photo = photo,
                size = size,
                unit = unit,
                checkable = true,
                enable = state.isEnable,
                selected = state.isSelected(photo.listIndex),
                // Once 500 photos are selected, only the already selected ones stay selectable
                selectable = if (state.selectedItemCount == 500) state.isSelected(photo.listIndex) else true,
                onClick = onClick,
                onLongClick = onLongClick
            )
        }
    }
}

@Composable
private fun PhotosItemPlaceHolder() {
    // The flat colour fills the whole cell; a null description leaves it out of accessibility.
    Image(
        painter = ColorPainter(color = LightMode.C14),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
    )
}

@Composable
private fun FailedImage() {
    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
        // Half the cell's size, centred by the parent Box.
        Image(
            painter = painterResource(id = R.drawable.ic_default_fail),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(fraction = 0.5f)
        )
    }
}

@Composable
private fun LoadingPage() {
    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.fillMaxSize()) {
        // The Box's TopStart alignment is overridden here, so the indicator is always centred.
        CircularProgressIndicator(
            color = LightMode.C20,
            modifier = Modifier
                .align(Alignment.Center)
                .size(36.dp)
        )
    }
}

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
