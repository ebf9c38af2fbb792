package com.zalvono.pssd.ui.lightbox

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.media3.common.Player
import com.zalvono.pssd.model.BeePhoto

// Stops and rewinds the shared player, then reports the move from the previous page to the settled one.
private fun settlePage(
    onSettled: (Int, Int, LightboxUiState.Item) -> Unit,
    state: LightboxUiState,
    primaryPlayer: State<Player?>,
    previousPage: MutableIntState,
    page: Int,
) {
    // The player is shared by every page, so it is stopped and rewound to zero to keep the next
    // video from resuming at the old position.
    primaryPlayer.value?.stop()
    primaryPlayer.value?.seekTo(0L)
    // The previous page must be reported before it is overwritten; swapping these two lines would
    // make both arguments equal the settled page.
    onSettled(previousPage.intValue, page, state.items[page])
    previousPage.intValue = page
}

// Content of one pager page, chosen by the type of the item at that index.
@Composable
private fun PagerScope.pagerItemContent(
    state: LightboxUiState,
    toolbarState: ToolbarState,
    setLoading: (Int, Boolean) -> Unit,
    onPhotoFetchButtonClicked: (Int) -> Unit,
    onPhotoFetchError: (Exception?) -> Unit,
    pagerState: PagerState,
    deviceVolumeState: DeviceVolumeState,
    onVideoFetchError: (Int, Exception) -> Unit,
    volumeDetector: VolumeDetector,
    ijkPlayerAdapter: LivePhotoAdapter,
    livePhotoState: MutableState<LivePhotoState?>,
    onLivePhotoFetchButtonClicked: (Int) -> Unit,
    primaryPlayer: State<Player?>,
    settledPage: State<Int>,
    index: Int,
) {
    // The index must lie within state.items, or this lookup throws; settlePage has the same rule
    // for page.
    when (val item = state.items[index]) {
        is LightboxUiState.Item.Photo -> PhotoItem(
            item = item,
            onSingleTapped = { toolbarState.toggle() },
            onLoadStateChanged = { onPhotoLoadState(setLoading, index, it) },
            onButtonClicked = onPhotoFetchButtonClicked,
            onError = onPhotoFetchError,
        )

        is LightboxUiState.Item.Video -> {
            // Neighbouring pages are composed too, so only the settled page may change the
            // toolbar's video controller visibility through enableShowController.
            val actualPage = pagerState.settledPage == index
            val currentVideoPlayer = primaryPlayer.value
            val videoPlayingPage = settledPage.value
            VideoItem(
                item = item,
                toolbarState = toolbarState,
                playerInstance = currentVideoPlayer,
                videoPlayingPage = videoPlayingPage,
                actualPage = actualPage,
                deviceVolumeState = deviceVolumeState,
                onSingleTapped = { toolbarState.toggle() },
                onError = { onPhotoLoadError(onVideoFetchError, index, it) },
                enableShowController = { if (actualPage) toolbarState.setVideoControllerVisibility(it) },
                onFetchError = onPhotoFetchError,
                onCompletion = { volumeDetector.updateLatestVolume() },
            )
        }

        is LightboxUiState.Item.LivePhoto -> LivePhotoItem(
            index = index,
            livePhotoItem = item,
            playerInstance = primaryPlayer.value,
            videoPlayingPage = settledPage.value,
            adapter = ijkPlayerAdapter,
            livePhotoState = livePhotoState,
            onSingleTapped = { toolbarState.toggle() },
            onLoadStateChanged = { onLivePhotoLoadState(setLoading, index, it) },
            onError = { onLivePhotoLoadError(onVideoFetchError, index, it) },
            onPhotoButtonClicked = onPhotoFetchButtonClicked,
            onButtonClicked = { onLivePhotoTap(onLivePhotoFetchButtonClicked, index) },
        )
    }
}

private fun onPhotoLoadState(
    setLoading: (Int, Boolean) -> Unit,
    index: Int,
    state: PhotoItemLoadState,
) {
    // Only the Loading state sets the flag; every other state clears it for this index.
    setLoading(index, state == PhotoItemLoadState.Loading)
}

private fun onPhotoLoadError(onVideoFetchError: (Int, Exception) -> Unit, index: Int, exception: Exception) {
    onVideoFetchError(index, exception)
}

private fun onLivePhotoLoadState(setLoading: (Int, Boolean) -> Unit, index: Int, state: PhotoItemLoadState) {
    setLoading(index, state == PhotoItemLoadState.Loading)
}

private fun onLivePhotoLoadError(onVideoFetchError: (Int, Exception) -> Unit, index: Int, exception: Exception) {
    onVideoFetchError(index, exception)
}

private fun onLivePhotoTap(onLivePhotoFetchButtonClicked: (Int) -> Unit, index: Int) {
    onLivePhotoFetchButtonClicked(index)
}

@Composable
private fun BoxScope.systemBarsContent(
    item: LightboxUiState.Item,
    state: LightboxUiState,
    isVideoVisible: Boolean,
    ytVideoState: LivePhotoIconState.VideoState,
    title: String,
    onPageChanged: (Int) -> Unit,
    pagerState: PagerState,
    onBackButtonClicked: () -> Unit,
    ijkPlayerAdapter: LivePhotoAdapter,
    onPrimaryChanged: (Int) -> Unit,
    livePhotoState: MutableState<LivePhotoState?>,
    onAction: (BeePhoto?) -> Unit,
    onDownload: (BeePhoto?) -> Unit,
    onShare: (BeePhoto?) -> Unit,
) {
    // Back press reports currentPage, which during a swipe can differ from the settled page used
    // by the bottom bar actions.
    LightboxTopBar(
        modifier = Modifier.align(Alignment.TopCenter),
        title = title,
        mergePhotoState = MergePhotoIconState(
            isMergePhoto = item.photo is BeePhoto.MergePhoto,
            isDotVisible = state.shouldShowMergePhotoBubble,
        ),
        livePhotoState = LivePhotoIconState(
            isLivePhoto = item is LightboxUiState.Item.LivePhoto,
            isVideoVisible = isVideoVisible,
            videoState = ytVideoState,
        ),
        onBackPressEvent = { onPageChanged(pagerState.currentPage) },
        onBackButtonClicked = onBackButtonClicked,
        onTapLivePhoto = { onLivePhotoToggle(item, ijkPlayerAdapter, onPrimaryChanged, pagerState, livePhotoState) },
    )

    LightboxBottomBar(
        modifier = Modifier.align(Alignment.BottomCenter),
        onActionButtonClicked = { emitCurrentItemPhoto(state, pagerState, onAction) },
        onDownloadButtonClicked = { emitCurrentItemPhoto(state, pagerState, onDownload) },
        onShareButtonClicked = { emitCurrentItemPhoto(state, pagerState, onShare) },
    )
}

private fun onLivePhotoToggle(
    item: LightboxUiState.Item,
    ijkPlayerAdapter: LivePhotoAdapter,
    onPrimaryChanged: (Int) -> Unit,
    pagerState: PagerState,
    livePhotoState: MutableState<LivePhotoState?>,
) {
    if (item !is LightboxUiState.Item.LivePhoto) return
    // The visible check comes first, so a showing video is always hidden even when its cached copy
    // failed. A failed video is never made visible; the settled page is reported as primary
    // instead.
    when {
        (livePhotoState.value?.isVideoVisible ?: false) -> ijkPlayerAdapter.setVideoVisibillity(false)

        item.video is LightboxUiState.Item.Video.LoadCache.Failed -> onPrimaryChanged(pagerState.settledPage)
        else -> ijkPlayerAdapter.setVideoVisibillity(true)
    }
}

private fun emitCurrentItemPhoto(
    state: LightboxUiState,
    pagerState: PagerState,
    onAction: (BeePhoto?) -> Unit,
) {
    // This uses settledPage, not currentPage, so a mid-swipe tap acts on the last settled page. A
    // null photo is still passed on.
    onAction(state.getItemPhoto(pagerState.settledPage))
}

// Releases the video of the page being left, then reports the current page.
private fun leaveCurrentPage(onPrimaryChanged: (Int) -> Unit, pagerState: PagerState, primaryPlayer: State<Player?>) {
    // The player is read at call time and may be null; the video is left before the new primary
    // page is reported.
    leaveVideoAction(primaryPlayer.value)
    onPrimaryChanged(pagerState.currentPage)
}

@Composable
private fun LightboxShadow(toolbarState: ToolbarState) {
    // Keyed on toolbar visibility, so the shadows fade with the toolbar and nothing is drawn while
    // it is hidden.
    Crossfade(
        targetState = toolbarState.isVisible,
        modifier = Modifier.fillMaxSize(),
        label = "Shadow",
    ) { visible ->
        if (visible) {
            Box(Modifier.fillMaxSize()) {
                TopShadow(height = toolbarState.topShadowHeight)
                BottomShadow(height = toolbarState.bottomShadowHeight)
            }
        }
    }
}
