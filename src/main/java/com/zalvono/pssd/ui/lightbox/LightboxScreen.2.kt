package com.zalvono.pssd.ui.lightbox

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.SystemBarsPaddingBox
import com.zalvono.pssd.ui.common.player.rememberManagedExoPlayer
import com.zalvono.pssd.ui.common.player.rememberPlayState
import com.zalvono.pssd.ui.common.player.rememberPlaybackState

// Full-screen pager of photos and videos with a fading toolbar on top.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LightboxScreen(
    uiState: LightboxUiState,
    showTitle: Boolean,
    volumeState: MutableState<Float>,
    isAppearanceLightSystemBarsState: MutableState<Boolean>,
    onPageSettled: (Int) -> Unit = { _ -> },
    onPhotoClick: (BeePhoto) -> Unit = { _ -> },
    onVideoClick: (BeePhoto) -> Unit = { _ -> },
    onLivePhotoClick: (BeePhoto) -> Unit = { _ -> },
    onItemChanged: (Int, Int, LightboxUiState.Item) -> Unit = { _, _, _ -> },
    onPlayWhenReadyChanged: (Int, Boolean) -> Unit = { _, _ -> },
    onError: (Int, Exception) -> Unit = { _, _ -> },
    onSnackbar: (SnackbarState) -> Unit = {},
    onItemSelected: (LightboxUiState.Item) -> Unit = {},
    onOrientationChanged: (Int) -> Unit = {},
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current

    // rememberPagerState applies initialPage only when the state is first created, so the pager is
    // not built until the starting page is known; a blank full-size spacer holds the space
    // meanwhile.
    if (uiState.initialPage.isNotInitialized) {
        Spacer(modifier = Modifier.fillMaxSize())
        return
    }

    // The page count is read through the lambda, so the pager follows changes to the item list
    // size.
    val pagerState = rememberPagerState(initialPage = uiState.initialPage) { uiState.items.size }
    // Follows settledPage rather than currentPage, so the title changes only once a swipe has come
    // to rest.
    val title = rememberTitle(uiState.items, showTitle, pagerState.settledPage)
    val playerState = rememberManagedExoPlayer(initVolume = volumeState.value)
    val playbackState = rememberPlaybackState(playerState.value)

    val lastIndex = remember { mutableIntStateOf(-1) }
    // Keyed on the item itself, so a replaced item at the same settled page updates the toolbar
    // without a page change.
    val currentItem = remember(uiState.items[pagerState.settledPage]) {
        uiState.items[pagerState.settledPage]
    }

    val isPhoto = currentItem is LightboxUiState.Item.Photo
    val toolbarState = rememberToolbarState(isPhoto)
    // The item passed along is looked up from the current list at call time, not captured when the
    // lambda was built.
    val onIndexSelected = { index: Int -> onItemChanged(index, lastIndex.intValue, uiState.items[index]) }

    val deviceVolumeState = rememberDeviceVolumeState(context)
    val volumeDetector = rememberVolumeDetector(player = playerState.value, volumeState = volumeState)

    val indexSettled = pagerState.settledPage
    val adapter = rememberLivePhotoAdapter(indexSettled = indexSettled)
    val livePhotoState = remember { mutableStateOf<LivePhotoState?>(null) }
    val playState = rememberPlayState(player = playerState.value)
    val showLivePhotoIcon = currentItem.isLivePhotoIconEnable(liveState = livePhotoState.value)

    val iconVideoState = livePhotoState.value.getLivePhotoIconVideoState(player = playState)

    Box(modifier = Modifier.fillMaxSize()) {
        // Every page receives the same player, playback state and volume handling, so only one
        // page at a time should be driving playback.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize().background(Color.Black)) { index ->
            Box(modifier = Modifier.fillMaxSize()) {
                val item = uiState.items[index]
                when (item) {
                    is LightboxUiState.Item.Photo -> {
                        PlayerPhotoScreen(
                            snapshotId = item.snapshotId,
                            spaceId = item.spaceId,
                            isHorizontal = item.isHorizontal,
                            toolbarState = toolbarState,
                            toolbarProgress = toolbarState.collapseProgress,
                            onItemSelected = { onItemSelected(item) },
                            playerState = playerState,
                            playbackState = playbackState,
                            deviceVolumeState = deviceVolumeState,
                            deviceVolumeKeyHandle = volumeDetector,
                            onError = { onError(index, it) },
                            livePhotoAdapter = adapter,
                            onChangeRequestedOrientation = onOrientationChanged,
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }

                    is LightboxUiState.Item.Video -> {
                        PlayerVideoScreen(
                            streamUrl = item.streamUrl,
                            width = item.width,
                            height = item.height,
                            playWhenReady = item.playWhenReady,
                            playerState = playerState,
                            playbackState = playbackState,
                            deviceVolumeState = deviceVolumeState,
                            deviceVolumeKeyHandle = volumeDetector,
                            onPlayWhenReadyChanged = { onPlayWhenReadyChanged(index, it) },
                            onError = { onError(index, it) },
                            onClick = { onItemSelected(item) },
                            toolbarState = toolbarState,
                            toolbarProgress = toolbarState.collapseProgress,
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }

                    else -> {}
                }
            }
        }

        // Drawn after the pager so the shadow sits on top of the pages, under the toolbar.
        LightboxShadow(state = toolbarState)
    }

    Crossfade(targetState = toolbarState.isVisible, label = "Tool Bar") { visible ->
        if (visible) {
            SystemBarsPaddingBox {
                LightboxToolbar(
                    item = currentItem,
                    livePhotoIcon = showLivePhotoIcon,
                    livePhotoIconVideoState = iconVideoState,
                    title = title,
                    onPageSettled = onPageSettled,
                    pagerState = pagerState,
                    onBack = onBack,
                    livePhotoAdapter = adapter,
                    onChangeRequestedOrientation = onOrientationChanged,
                    livePhotoState = livePhotoState,
                    onPhotoClick = onPhotoClick,
                    onVideoClick = onVideoClick,
                    onLivePhotoClick = onLivePhotoClick,
                )
            }
        }
    }

    // Keyed on pagerState, so one collector runs for the screen's lifetime. snapshotFlow emits the
    // current settled page first and then only when it changes, so onItemChanged also fires for
    // the initial page.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect { onIndexSelected(it) }
    }

    uiState.detectToShowSnackbar(onShowSnackbar = onSnackbar)
    detectToSetRequestedOrientation()

    // Keyed on the state holder, so this runs once for that holder; the pager background is always
    // black, so the bars are switched off the light appearance.
    LaunchedEffect(isAppearanceLightSystemBarsState) {
        isAppearanceLightSystemBarsState.value = false
    }

    // Reads the settled item, so play-when-ready is reapplied each time a different item settles.
    currentItem.detectToSetPlayWhenReady(player = playerState.value)

    BackHandler(enabled = false) {
        playerState.value.pause()
        onPageSettled(pagerState.settledPage)
    }
}
