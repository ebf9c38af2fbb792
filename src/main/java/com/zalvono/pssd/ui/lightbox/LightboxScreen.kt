package com.zalvono.pssd.ui.lightbox

import android.content.res.Configuration
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.extension.toDp
import com.zalvono.pssd.ui.common.player.isReady

private val LoadingMaskColor = Color.Black.copy(alpha = 0.38f)

@Composable
private fun rememberTitle(
    items: List<LightboxUiState.Item>,
    showTitle: Boolean,
    index: Int,
): String = remember(index) {
    // Empty when titles are hidden; otherwise index must be within items.
    if (showTitle) {
        items[index].photo.name
    } else {
        ""
    }
}

@Composable
private fun rememberToolbarState(
    portraitContentHidden: Boolean,
): ToolbarState {
    val configuration = LocalConfiguration.current
    val isLandscape = remember(configuration.orientation) {
        configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }
    var requestedVisible by remember { mutableStateOf(true) }
    // Follows the requested visibility again whenever the request changes
    var isVisible by remember(requestedVisible) { mutableStateOf(requestedVisible) }
    val topSize = remember {
        56.dp
    }
    // With the portrait content hidden, the bottom bar height drops to the bar and inset only.
    val bottomSize = remember(portraitContentHidden) {
        if (portraitContentHidden) 0.dp else 56.dp
    }
    val topInset = WindowInsets.statusBars.getTop(LocalDensity.current).toDp()
    val bottomInset = WindowInsets.navigationBars.getBottom(LocalDensity.current).toDp()

    // Rebuilt whenever the visibility or any size input changes; topSize is constant, so it is not
    // a key.
    val toolbarState = remember(requestedVisible, isVisible, bottomSize, topInset, bottomInset, isLandscape) {
        // Each bar adds its fixed 56dp height to the system inset; with a 24dp navigation bar this
        // gives 80dp, or 136dp once the 56dp portrait content is included.
        val bottomBarSize = bottomInset + topSize
        ToolbarState(
            isVisible,
            topInset + topSize,
            bottomBarSize + bottomSize,
            bottomBarSize,
            isLandscape,
            { isVisible = !isVisible },
            { requestedVisible = it },
        )
    }
    return toolbarState
}

@Composable
private fun rememberLivePhotoAdapter(
    index: Int,
): LivePhotoAdapter = remember(index
) { LivePhotoAdapter(index) }

@Composable
private fun rememberLivePhotoState(
    photo: LightboxUiState.Item.LivePhoto,
): LivePhotoState {
    var loadState by remember { mutableStateOf(PhotoItemLoadState.Loading) }
    val isVideoPreview = photo.video is LightboxUiState.Item.Video.Preview
    var videoVisibilitySource by remember { mutableStateOf(LivePhotoState.VideoVisibilitySource.LongClick) }
    var isVideoVisible by remember { mutableStateOf(false) }
    var isVideoVisibleManaged by remember { mutableStateOf(true) }

    // Each setter writes back to a remembered value, which changes a key and yields a new
    // LivePhotoState with the updated values.
    val state by remember(loadState, videoVisibilitySource, isVideoVisible, isVideoVisibleManaged, isVideoPreview) {
        mutableStateOf(
            LivePhotoState(
                loadState,
                videoVisibilitySource,
                isVideoVisible,
                isVideoVisibleManaged,
                isVideoPreview,
                { value ->
                    loadState = value
                },
                { visible, source ->
                    isVideoVisible = visible
                    videoVisibilitySource = source
                },
                { managed ->
                    isVideoVisibleManaged = managed
                },
            ),
        )
    }
    return state
}

private fun LivePhotoState?.getLivePhotoIconVideoState(
    isLivePhotoVideoPlaying: Boolean,
): LivePhotoIconState.VideoState {
    // A null state shows Ready, and processing outranks visibility, so a visible video still shows
    // Processing.
    return when {
        // define live photo icon as processing if the state is processing
        this?.isProcessing == true -> LivePhotoIconState.VideoState.Processing
        this?.isVideoVisible == true -> {
            // show live photo icon as playing while the video plays
            if (isLivePhotoVideoPlaying) {
                LivePhotoIconState.VideoState.Playing
            } else {
                LivePhotoIconState.VideoState.Played
            }
        }

        else -> LivePhotoIconState.VideoState.Ready
    }
}

@Composable
private fun rememberVideoItemLoadState(
    video: LightboxUiState.Item.Video,
    playbackState: Int,
): VideoItemLoadState {
    // flag for video playable first time
    var hasReadyFirstTime by remember(video) { mutableStateOf(false) }
    val loadState by remember(hasReadyFirstTime, video) {
        // show progress indicator if first time for loading
        val isWaitingFirstReady = video is LightboxUiState.Item.Video.PlayVideo.Playable && !hasReadyFirstTime
        mutableStateOf(
            VideoItemLoadState(
                video is LightboxUiState.Item.Video.LoadCache.Loading || isWaitingFirstReady,
                hasReadyFirstTime,
            ),
        )
    }
    // remember player ready state if video item is playable
    LaunchedEffect(video, playbackState) {
        // Once true, this stays true until the video changes, so later buffering never brings back
        // the first-load indicator.
        if (video is LightboxUiState.Item.Video.PlayVideo.Playable && isReady(playbackState)) {
            hasReadyFirstTime = true
        }
    }
    return loadState
}
