package com.zalvono.pssd.ui.photos

import androidx.compose.foundation.Image
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.zalvono.pssd.datasource.glide.bee_photo.BeePhotoImageModel
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.util.MediaTypeUtil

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
    val beePhoto = photo.photo
    // Remembered so the same options object is handed to GlideImage on every recomposition.
    val options = remember {
        RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
    }
    val imageOptions = remember { ImageOptions(contentDescription = null) }
    // The model is rebuilt only when the photo or the time unit changes. Year view always uses
    // Small. Otherwise HEIC files request Large and all others SmallMedium.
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

    // A disabled cell is both dimmed to 40% opacity and made unclickable.
    val modifier = Modifier
        .size(width = itemSize, height = itemSize)
        .alpha(if (enabled) 1.0f else 0.4f)
    // In select mode a long press is not handled; only a plain click is. Outside select mode a
    // long press goes to onLongClick.
    val clickModifier = if (selectMode) {
        modifier.clickable(enabled = enabled) { onClick(photo) }
    } else {
        modifier.combinedClickable(
            enabled = enabled,
            onLongClick = { onLongClick(photo) }
        ) { onClick(photo) }
    }

    // Children are drawn in order, so the image covers the placeholder, and the masks and icons
    // sit above the image, with the video icon on top.
    Box(modifier = clickModifier) {
        PhotosItemPlaceHolder()
        if (shouldLoad || isLoaded) {
            GlideImage(
                imageModel = { model },
                modifier = Modifier.fillMaxSize(),
                requestOptions = { options },
                imageOptions = imageOptions,
                clearTarget = true,
                loading = { PhotosItemPlaceHolder() },
                success = { _, painter ->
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
        // A selected video drops its gradient mask. The selected mask replaces it only while in
        // select mode.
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
        // In select mode the icon is shown on every cell, selected or not.
        if (selectMode) {
            SelectIcon(Modifier.align(Alignment.TopStart), isSelected = isSelected)
        }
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
