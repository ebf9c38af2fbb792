package com.zalvono.pssd.ui.lightbox

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.media3.common.Player
import com.github.alveren.compose.media.rememberMediaState
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.gesture.detectLongClickGestures
import com.zalvono.pssd.ui.common.player.BeeComposeMediaPlayer
import net.engawapg.lib.zoomable.rememberZoomState

@Composable
private fun LivePhotoItem(
    position: Int,
    image: LightboxUiState.Item.LivePhoto,
    player: Player,
    exoPlayerId: Int,
    livePhotoAdapter: LivePhotoAdapter,
    currentLivePhotoState: MutableState<LivePhotoState>,
    onClick: () -> Unit,
    onPhotoLoadState: (PhotoItemLoadState) -> Unit,
    onException: (Exception) -> Unit,
    onSnackbar: (SnackbarState) -> Unit,
    onPlayVideoFailed: () -> Unit
) {
    val zoomState = rememberZoomState()
    val livePhotoState = rememberLivePhotoState(image)
    var modifier = Modifier
        .fillMaxSize()
    val isVideoLoadCacheFailed = image.video is LightboxUiState.Item.Video.LoadCache.Failed
    val isVideoPlayVideoPlayable = image.video is LightboxUiState.Item.Video.PlayVideo.Playable
    // Gestures, zoom and click handling are only attached once the photo has loaded.
    if (livePhotoState.photoItemLoadState == PhotoItemLoadState.Loaded) {
        // The long press is only attached while the video is not already shown by the icon, so
        // releasing cannot hide a video the icon opened.
        if (!livePhotoState.isVideoVisibleByClickingIcon()) {
            // Long press shows the video while held; release hides it again.
            val onPress = {
                if (isVideoLoadCacheFailed) {
                    onPlayVideoFailed()
                } else if (isVideoPlayVideoPlayable) {
                    livePhotoState.setVideoVisibility(visible = true)
                }
            }
            val onRelease = {
                livePhotoState.setVideoVisibility(visible = false)
            }
            // Keyed on both video flags so the gesture detector restarts when the video state
            // changes; without the keys, onPress would keep the flag values from the first
            // composition.
            modifier = modifier.pointerInput(isVideoLoadCacheFailed, isVideoPlayVideoPlayable) {
                detectLongClickGestures(
                    { onPress() },
                    { onRelease() }
                )
            }
        }
        modifier = modifier.setZoomableOrClickable(
            image,
            zoomState,
            livePhotoState,
            onClick
        )
    }
    // Animates between fully shown (1) and hidden (0), so the switch to the video is a fade rather
    // than a cut.
    val photoAlpha by animateFloatAsState(
        targetValue = if (livePhotoState.isPhotoVisible()) 1f else 0.0f,
        label = "PhotoIItem"
    )
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        LivePhotoVideo(
            video = image.video,
            player = player,
            exoPlayerId = exoPlayerId,
            onException = onException
        )
        // The photo is drawn after the video, so it sits on top; the black background hides the
        // video until the alpha fades the photo out.
        val photoModifier = Modifier
            .alpha(photoAlpha)
            .background(Color.Black)
        PhotoItem(
            photoModifier,
            image.image,
            false,
            false,
            onClick = onClick,
            onLoadState = {
                livePhotoState.changePhotoItemLoadState(it)
                onPhotoLoadState(it)
            },
            onSnackbar = onSnackbar,
            onSize = { zoomState.setContentSize(it) }
        )
    }
    // These effect composables are called on every composition of this item and follow the current
    // image, player and state.
    detectToPlayOrPauseLivePhotoVideo(
        livePhoto = image,
        player = player,
        livePhotoState = livePhotoState
    )
    detectToBindLivePhotoAdapter(
        position = position,
        livePhotoAdapter = livePhotoAdapter,
        currentLivePhotoState = currentLivePhotoState,
        livePhotoState = livePhotoState
    )
    detectToAutoHideLivePhotoVideo(
        isVideoPreview = image.video is LightboxUiState.Item.Video.Preview,
        livePhotoState = livePhotoState,
        exoPlayerId = exoPlayerId
    )
    detectLivePhotoProcessing(
        video = image.video,
        livePhotoState = livePhotoState
    )
}

@Composable
private fun LivePhotoVideo(
    video: LightboxUiState.Item.Video,
    player: Player,
    exoPlayerId: Int,
    onException: (Exception) -> Unit
) {
    val containerAlignment = Alignment.TopStart
    val mediaState = rememberMediaState(player = player)
    val itemState = rememberVideoItemLoadState(video = video, exoPlayerId = exoPlayerId)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = containerAlignment) {
        if (video is LightboxUiState.Item.Video.LoadCache.Failed) {
            LoadMediaFailedPage()
        }
        if (video is LightboxUiState.Item.Video.PlayVideo.Playable) {
            BeeComposeMediaPlayer(
                modifier = Modifier.align(alignment = Alignment.Center),
                player = player,
                state = mediaState,
                uri = video.videoFileUri,
                onError = { error -> onException(error) }
            ) { }
            // This transparent Surface is drawn after the player, so it lies over the player's
            // view.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color.Transparent,
                content = { }
            )
        }
        // Loading and download progress come last so they are drawn above the player and the
        // failure page.
        if (itemState.isLoading()) {
            LoadingPage()
        }
        if (video is LightboxUiState.Item.Video.LoadCache.Downloading) {
            DownloadingVideoProgress(downloadPercentage = video.progress)
        }
    }
}
