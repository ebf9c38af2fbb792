package com.zalvono.pssd.ui.lightbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.glide.bee_photo.BeePhotoImageModel
import com.zalvono.pssd.extension.nonRippleClickable
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.GalleryViewer

/**
 * Translucent so the thumbnail stays visible, dimmed, behind the spinner.
 */
private val LoadingMaskColor = Color.Black.copy(alpha = 0.38f)

@Composable
private fun PhotoItem(
    modifier: Modifier = Modifier,
    photo: LightboxUiState.Item.Photo,
    zoomEnabled: Boolean = true,
    showOverlay: Boolean = true,
    onClick: () -> Unit = {},
    onLoadStateChanged: (PhotoItemLoadState) -> Unit,
    onSnackbar: (SnackbarState) -> Unit,
    onOpenExternal: (LightboxUiState.Item) -> Unit = {},
    onSizeChanged: (Size) -> Unit = {},
) {
    // Keyed on photo.photo so the model is rebuilt only when the underlying photo changes, not on
    // every recomposition.
    val beePhotoModel = remember(photo.photo) {
        BeePhotoImageModel(photo.photo, ImageSize.Large)
    }
    // Starts as Loading so the thumbnail appears at once, before the viewer reports any state.
    var loadState by remember { mutableStateOf(PhotoItemLoadState.Loading) }
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Show the thumbnail until the full-size image has loaded.
        if (loadState == PhotoItemLoadState.Loading) {
            // Drawn first in the Box, so the viewer and its loading mask sit on top of it.
            Thumbnail(photo.photo)
        }
        // Non-viewable photos only ever show the thumbnail; loadState stays Loading and
        // onLoadStateChanged is never called.
        if (photo is LightboxUiState.Item.Photo.Viewable) {
            GalleryViewer(
                model = beePhotoModel,
                contentScale = ContentScale.Fit,
                zoomEnabled = zoomEnabled,
                showOverlay = showOverlay,
                onClick = { onClick() },
                onLoadingStarted = {
                    LoadingPage(onClick = onClick)
                    loadState = PhotoItemLoadState.Loading
                    onLoadStateChanged(loadState)
                },
                onLoadingFinished = {
                    loadState = PhotoItemLoadState.Loaded
                    onLoadStateChanged(loadState)
                },
                onLoadingError = {
                    if (photo is LightboxUiState.Item.Photo.Viewable && photo.shouldOpenWithThirdPartyApp) {
                        // Offered only when the photo is flagged for a third-party app; any other
                        // failure shows the generic failure page.
                        OpenWithThirdPartyPage(
                            message = stringResource(R.string.can_not_display_image),
                            actionLabel = stringResource(id = R.string.file_action_third_party_display),
                            onClick = onClick,
                            onOpen = { onOpenExternal(photo) },
                        )
                    } else {
                        LoadMediaFailedPage(onClick = onClick)
                    }
                    loadState = PhotoItemLoadState.LoadFailed
                    onLoadStateChanged(loadState)
                },
                onSnackbar = onSnackbar,
                onSizeChanged = onSizeChanged,
            )
        }
    }
}

@Composable
private fun LoadingPage(onClick: (() -> Unit)? = null) {
    Box(modifier = Modifier
        .fillMaxSize()
        .background(LoadingMaskColor)
        .let { if (onClick != null) it.nonRippleClickable(onClick = onClick) else it }, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier
                .size(90.dp)
                .align(Alignment.Center),
            color = Color.White,
            strokeWidth = 4.dp
        )
    }
}
