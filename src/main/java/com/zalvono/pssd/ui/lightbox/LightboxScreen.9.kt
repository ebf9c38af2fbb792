package com.zalvono.pssd.ui.lightbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.media3.common.Player
import com.zalvono.pssd.ui.common.gesture.detectClickGestures
import net.engawapg.lib.zoomable.ZoomState
import net.engawapg.lib.zoomable.zoomable

@Composable
private fun setZoomableOrClickable(
    modifier: Modifier,
    photo: LightboxUiState.Item.LivePhoto,
    state: ZoomState,
    livePhotoState: LivePhotoState,
    onClick: () -> Unit
): Modifier {
    val isPlayVideo = photo.video is LightboxUiState.Item.Video.PlayVideo
    // Zoom stays enabled unless the live photo video is visible without being playable.
    val status = livePhotoState.isVideoVisible()
    val isLivePhotoZoom = !(status && !isPlayVideo)

    return if (isLivePhotoZoom) {
        modifier.zoomable(state, onTap = { onClick() })
    } else {
        // Without zoom, taps still reach onClick.
        modifier.pointerInput(isLivePhotoZoom) { detectClickGestures { onClick() } }
    }
}

@Composable
private fun detectLivePhotoProcessing(video: LightboxUiState.Item.Video, livePhotoState: LivePhotoState) {
    val isProcessing = video is LightboxUiState.Item.Video.LoadCache.Downloading
    // Keyed on the flag, so setProcessing runs once per change between downloading and not
    // downloading, not on every recomposition.
    LaunchedEffect(isProcessing) {
        livePhotoState.setProcessing(isProcessing)
    }
}

private fun isLivePhotoIconEnable(
    currentItem: LightboxUiState.Item,
    livePhotoState: LivePhotoState?
): Boolean {
    val isModalVisible = livePhotoState?.photoItemLoadState == PhotoItemLoadState.Loaded

    val isPlayable = currentItem is LightboxUiState.Item.LivePhoto &&
            currentItem.video is LightboxUiState.Item.Video.PlayVideo.Playable

    val isSDCachePending = currentItem is LightboxUiState.Item.LivePhoto &&
            currentItem.video is LightboxUiState.Item.Video.LoadCache.Failed

    // A null state counts as the video being hidden.
    val iconHide = !(livePhotoState?.isVideoVisible() ?: false)
    // The icon shows only once the photo has loaded, the video is playable or its cache load
    // failed, and the video is hidden.
    return isModalVisible && (isPlayable || isSDCachePending) && iconHide
}

private fun Player?.leaveVideoAction() {
    // A null player does nothing.
    if (this == null) return
    stop()
    release()
    removeMediaItem(0)
}

// -1 marks an index that has not been set yet.
private fun Int.isNotInitialized(): Boolean = this == -1
