/*
 * Shows a full-screen, swipeable viewer for a list of photos, videos and live photos, with top and
 * bottom bars and gradient shadows that a tap fades in or out. LightboxScreen owns one pager, one
 * shared media player and one ToolbarState. Each page composes PhotoItem, VideoItem or
 * LivePhotoItem by the type of its item, and every video and live photo page plays through that
 * same player. When a page settles, settlePage stops and rewinds the player and reports the move.
 * The live photo whose index matches the adapter's settledPage publishes its LivePhotoState into a
 * screen-level holder, which drives the top bar's live photo icon and its toggle. Side effects
 * such as play-when-ready, controller visibility, auto-hiding live photo video and orientation
 * live in small detect* composables keyed on the values they react to.
 */
package com.zalvono.pssd.ui.lightbox

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.github.alveren.compose.media.MediaState
import com.github.alveren.compose.media.rememberMediaState
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.glide.bee_photo.BeePhotoImageModel
import com.zalvono.pssd.extension.nonRippleClickable
import com.zalvono.pssd.extension.toDp
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.GalleryViewer
import com.zalvono.pssd.ui.common.RoundedCircularProgress
import com.zalvono.pssd.ui.common.SystemBarsPaddingBox
import com.zalvono.pssd.ui.common.gesture.detectClickGestures
import com.zalvono.pssd.ui.common.gesture.detectLongClickGestures
import com.zalvono.pssd.ui.common.player.BeeComposeMediaPlayer
import com.zalvono.pssd.ui.common.player.isEnded
import com.zalvono.pssd.ui.common.player.isReady
import com.zalvono.pssd.ui.common.player.rememberManagedExoPlayer
import com.zalvono.pssd.ui.common.player.rememberPlayState
import com.zalvono.pssd.ui.common.player.rememberPlaybackState
import com.zalvono.pssd.ui.theme.NoRippleInteractionSource
import com.zalvono.pssd.util.MediaTypeUtil
import com.zalvono.pssd.util.StringUtil
import com.zalvono.pssd.util.findActivity
import net.engawapg.lib.zoomable.ZoomState
import net.engawapg.lib.zoomable.rememberZoomState
import net.engawapg.lib.zoomable.zoomable

/**
 * Translucent black at 38% alpha. It sits under the spinner in LoadingPage and under the ring in
 * DownloadingVideoProgress, so the thumbnail or frame beneath stays faintly visible.
 */
private val LoadingMaskColor = Color.Black.copy(alpha = 0.38f)

/**
 * Gives the name of the photo at index when showTitle is set, else an empty string. The result is
 * cached per index, so items and showTitle are read only when index changes. LightboxScreen passes
 * the settled page, so the title switches once a swipe settles, not while dragging.
 */
@Composable
private fun rememberTitle(
    items: List<LightboxUiState.Item>,
    showTitle: Boolean,
    index: Int,
): String = remember(index) {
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
    // isLandscape is recomputed only when the configuration's orientation value changes.
    val configuration = LocalConfiguration.current
    val isLandscape = remember(configuration.orientation) {
        configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }
    // requestedVisible holds the visibility asked for from outside, and isVisible holds the one
    // the toolbar toggle flips.
    var requestedVisible by remember { mutableStateOf(true) }
    // Follows the requested visibility again whenever the request changes
    var isVisible by remember(requestedVisible) { mutableStateOf(requestedVisible) }
    val topSize = remember {
        56.dp
    }
    // Photo pages (portraitContentHidden true) add no extra bottom height. Every other page adds
    // 56dp on top of the bar size.
    val bottomSize = remember(portraitContentHidden) {
        if (portraitContentHidden) 0.dp else 56.dp
    }
    // System bar insets are converted from pixels to dp and added to the bar sizes, so the shadows
    // and the controller padding reach under the status and navigation bars.
    val topInset = WindowInsets.statusBars.getTop(LocalDensity.current).toDp()
    val bottomInset = WindowInsets.navigationBars.getBottom(LocalDensity.current).toDp()

    // A new ToolbarState is built whenever any key changes, including isVisible, so readers such
    // as Crossfade see the new value. Example with a 24dp status bar and a 48dp navigation bar:
    // the second argument is 24+56=80dp and bottomBarSize is 48+56=104dp. The third argument is
    // 104+56=160dp on a video page and 104dp on a photo page. The first lambda flips isVisible.
    // The second sets requestedVisible, and through the remember key that also resets isVisible to
    // the requested value.
    val toolbarState = remember(requestedVisible, isVisible, bottomSize, topInset, bottomInset, isLandscape) {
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

/**
 * A fresh LivePhotoAdapter is made for each settled index. Callbacks bound to the previous adapter
 * are therefore dropped, and detectToBindLivePhotoAdapter, which keys its effect on the adapter,
 * binds again.
 */
@Composable
private fun rememberLivePhotoAdapter(
    index: Int,
): LivePhotoAdapter = remember(index
) { LivePhotoAdapter(index) }

@Composable
private fun rememberLivePhotoState(
    photo: LightboxUiState.Item.LivePhoto,
): LivePhotoState {
    // Per-page live photo state starts as: Loading, video hidden, source LongClick, managed true.
    var loadState by remember { mutableStateOf(PhotoItemLoadState.Loading) }
    // Derived from the video's type on every composition rather than stored, so it follows a
    // change of item.video at once.
    val isVideoPreview = photo.video is LightboxUiState.Item.Video.Preview
    var videoVisibilitySource by remember { mutableStateOf(LivePhotoState.VideoVisibilitySource.LongClick) }
    var isVideoVisible by remember { mutableStateOf(false) }
    var isVideoVisibleManaged by remember { mutableStateOf(true) }

    // A new LivePhotoState snapshot is built whenever one of its five inputs changes. Its three
    // lambdas write back into the vars above, and that write produces the next snapshot. Callers
    // must read the returned object fresh on each composition rather than keep an older one.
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

/**
 * Picks the icon state in priority order, so processing wins over visibility. Cases: a null
 * receiver gives Ready; processing gives Processing even when the video is visible; visible and
 * playing gives Playing; visible but paused or finished gives Played; hidden gives Ready.
 */
private fun LivePhotoState?.getLivePhotoIconVideoState(
    isLivePhotoVideoPlaying: Boolean,
): LivePhotoIconState.VideoState {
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

/**
 * isLoading is true while the cache is LoadCache.Loading, or while a Playable video has not yet
 * been ready once. Example: Playable with a not-ready state gives isLoading true and
 * hasReadyFirstTime false. Once isReady(playbackState) holds, both flip. Later buffering does not
 * bring the spinner back, because the flag resets only when video changes.
 */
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
        if (video is LightboxUiState.Item.Video.PlayVideo.Playable && isReady(playbackState)) {
            hasReadyFirstTime = true
        }
    }
    return loadState
}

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
    // The context is used only to build the device volume state below.
    val context = LocalContext.current

    // While initialPage is still -1, only an empty full-size spacer is shown, and nothing below is
    // remembered or launched. rememberPagerState reads initialPage only when it first creates its
    // state, so waiting here keeps the pager from being created before the starting page is known.
    if (uiState.initialPage.isNotInitialized()) {
        Spacer(modifier = Modifier.fillMaxSize())
        return
    }

    // The page count lambda reads items.size on each call, so a longer or shorter list changes the
    // pager without creating a new state.
    val pagerState = rememberPagerState(initialPage = uiState.initialPage) { uiState.items.size }
    val title = rememberTitle(uiState.items, showTitle, pagerState.settledPage)
    // One player serves every video and live photo page. Its starting volume is the value
    // volumeState holds at first composition.
    val playerState = rememberManagedExoPlayer(initVolume = volumeState.value)
    val playbackState = rememberPlaybackState(playerState.value)

    // Holds the previously settled page for settlePage. It stays -1 until the first settle, so the
    // first onItemChanged call receives -1 as its previous index.
    val lastIndex = remember { mutableIntStateOf(-1) }
    // Keyed on the item object at the settled page, so currentItem changes when a page settles or
    // when the item in that slot is replaced.
    val currentItem = remember(uiState.items[pagerState.settledPage]) {
        uiState.items[pagerState.settledPage]
    }

    val isPhoto = currentItem is LightboxUiState.Item.Photo
    // Photo pages drop the extra bottom height; see rememberToolbarState.
    val toolbarState = rememberToolbarState(isPhoto)
    // Rebuilt on every composition; the settled-page collector below reaches the newest copy
    // through rememberUpdatedState.
    val onIndexSelected = { index: Int -> settlePage(onItemChanged, uiState, playerState, lastIndex, index) }

    val deviceVolumeState = rememberDeviceVolumeState(context)
    // VideoItem asks this detector to refresh its latest volume whenever its player volume state
    // changes.
    val volumeDetector = rememberVolumeDetector(player = playerState.value, volumeState = volumeState)

    val indexSettled = pagerState.settledPage
    val adapter = rememberLivePhotoAdapter(index = indexSettled)
    // Holds the LivePhotoState of the settled live photo page. It stays null until such a page
    // binds it in detectToBindLivePhotoAdapter.
    val livePhotoState = remember { mutableStateOf<LivePhotoState?>(null) }
    val playState = rememberPlayState(player = playerState.value)
    // Whether the live photo icon is enabled, and its video state below, come from currentItem
    // together with whatever state the holder currently contains.
    val showLivePhotoIcon = isLivePhotoIconEnable(currentItem, livePhotoState.value)

    val iconVideoState = livePhotoState.value.getLivePhotoIconVideoState(isLivePhotoVideoPlaying = playState)

    Box(modifier = Modifier.fillMaxSize()) {
        // Each page composes its own item by index. More than one page can be composed during a
        // swipe, so video and live photo items compare their index with the settled page before
        // acting.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize().background(Color.Black)) { index ->
            Box(modifier = Modifier.fillMaxSize()) {
                // settledPage carries the playback state: the items test it with isReady/isEnded.
                pagerItemContent(
                    state = uiState,
                    toolbarState = toolbarState,
                    setLoading = onPlayWhenReadyChanged,
                    onPhotoFetchButtonClicked = { onItemSelected(uiState.items[it]) },
                    onPhotoFetchError = onSnackbar,
                    pagerState = pagerState,
                    deviceVolumeState = deviceVolumeState,
                    onVideoFetchError = onError,
                    volumeDetector = volumeDetector,
                    ijkPlayerAdapter = adapter,
                    livePhotoState = livePhotoState,
                    onLivePhotoFetchButtonClicked = onOrientationChanged,
                    primaryPlayer = playerState,
                    settledPage = playbackState,
                    index = index,
                )
            }
        }

        // Drawn after the pager inside the same Box, so the gradients sit over the page content.
        LightboxShadow(toolbarState = toolbarState)
    }

    // The bars are composed only while the toolbar is visible, and Crossfade fades them between
    // the two states.
    Crossfade(targetState = toolbarState.isVisible, label = "Tool Bar") { visible ->
        if (visible) {
            SystemBarsPaddingBox {
                // The bottom bar's info, download and share actions go to onPhotoClick,
                // onVideoClick and onLivePhotoClick, in that order. Each is skipped when the
                // settled item gives no photo.
                systemBarsContent(
                    item = currentItem,
                    state = uiState,
                    isVideoVisible = showLivePhotoIcon,
                    ytVideoState = iconVideoState,
                    title = title,
                    onPageChanged = onPageSettled,
                    pagerState = pagerState,
                    onBackButtonClicked = onBack,
                    ijkPlayerAdapter = adapter,
                    onPrimaryChanged = onOrientationChanged,
                    livePhotoState = livePhotoState,
                    onAction = { it?.let(onPhotoClick) },
                    onDownload = { it?.let(onVideoClick) },
                    onShare = { it?.let(onLivePhotoClick) },
                )
            }
        }
    }

    // Keyed on pagerState, so one collector runs for the screen's lifetime; it calls the latest
    // onIndexSelected, so a replaced item list is read. snapshotFlow emits the current settled
    // page first and then only when it changes, so onItemChanged also fires for the initial page.
    val latestOnIndexSelected by rememberUpdatedState(onIndexSelected)
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect { latestOnIndexSelected(it) }
    }

    // Forwards each new non-null snackbarState to onSnackbar once.
    detectToShowSnackbar(uiState, onShowSnackbar = onSnackbar)
    detectToSetRequestedOrientation()

    // Runs once for each state holder passed in and sets the light-system-bars flag to false.
    LaunchedEffect(isAppearanceLightSystemBarsState) {
        isAppearanceLightSystemBarsState.value = false
    }

    // Live photos do not start playing on their own, while other items set playWhenReady to true.
    // This is applied again each time the settled item changes.
    detectToSetPlayWhenReady(currentItem, player = playerState.value)

    BackHandler(enabled = false) {
        playerState.value.pause()
        onPageSettled(pagerState.settledPage)
    }
}

// Stops and rewinds the shared player, then reports the move from the previous page to the settled one.
private fun settlePage(
    onSettled: (Int, Int, LightboxUiState.Item) -> Unit,
    state: LightboxUiState,
    primaryPlayer: State<Player?>,
    previousPage: MutableIntState,
    page: Int,
) {
    // The player is stopped and rewound before the callback runs, so the handler sees an idle
    // player at position 0.
    primaryPlayer.value?.stop()
    primaryPlayer.value?.seekTo(0L)
    // The callback receives the old value first, and previousPage is updated only afterwards.
    // Example: settling on page 3 after page 2 calls onSettled(2, 3, items[3]) and then stores 3.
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
    onPhotoFetchError: (SnackbarState) -> Unit,
    pagerState: PagerState,
    deviceVolumeState: DeviceVolumeState,
    onVideoFetchError: (Int, Exception) -> Unit,
    volumeDetector: VolumeDetector,
    ijkPlayerAdapter: LivePhotoAdapter,
    livePhotoState: MutableState<LivePhotoState?>,
    onLivePhotoFetchButtonClicked: (Int) -> Unit,
    primaryPlayer: State<Player>,
    settledPage: State<Int>,
    index: Int,
) {
    // Dispatches on the item type. Photos get no player, while videos and live photos both use
    // primaryPlayer.
    when (val item = state.items[index]) {
        is LightboxUiState.Item.Photo -> PhotoItem(
            photo = item,
            onClick = { toolbarState.toggle() },
            onLoadStateChanged = { onPhotoLoadState(setLoading, index, it) },
            onOpenExternal = { onPhotoFetchButtonClicked(index) },
            onSnackbar = onPhotoFetchError,
        )

        is LightboxUiState.Item.Video -> {
            // Only the settled page may change the toolbar's controller visibility; reports from a
            // neighbour composed during a swipe are ignored.
            val actualPage = pagerState.settledPage == index
            val currentVideoPlayer = primaryPlayer.value
            val videoPlayingPage = settledPage.value
            // A tap flips the media controller and the toolbar. Player errors are tagged with this
            // page's index, and volume changes refresh volumeDetector.
            VideoItem(
                video = item,
                toolbarState = toolbarState,
                player = currentVideoPlayer,
                index = videoPlayingPage,
                isSelected = actualPage,
                deviceVolumeState = deviceVolumeState,
                onClick = { toolbarState.toggle() },
                onPlayerError = { onPhotoLoadError(onVideoFetchError, index, it) },
                onControllerShowingChanged = { if (actualPage) toolbarState.setVideoControllerVisibility(it) },
                onItemAction = { onPhotoFetchButtonClicked(index) },
                onPlayerVolumeStateChanged = { volumeDetector.updateLatestVolume() },
            )
        }

        is LightboxUiState.Item.LivePhoto -> LivePhotoItem(
            position = index,
            image = item,
            player = primaryPlayer.value,
            exoPlayerId = settledPage.value,
            livePhotoAdapter = ijkPlayerAdapter,
            currentLivePhotoState = livePhotoState,
            onClick = { toolbarState.toggle() },
            onPhotoLoadState = { onLivePhotoLoadState(setLoading, index, it) },
            onException = { onLivePhotoLoadError(onVideoFetchError, index, it) },
            onSnackbar = onPhotoFetchError,
            onPlayVideoFailed = { onLivePhotoTap(onLivePhotoFetchButtonClicked, index) },
        )
    }
}

/**
 * Maps a load state to the loading flag: Loading gives true, and Loaded or LoadFailed give false.
 * The flag is reported together with the page index.
 */
private fun onPhotoLoadState(
    setLoading: (Int, Boolean) -> Unit,
    index: Int,
    state: PhotoItemLoadState,
) {
    setLoading(index, state == PhotoItemLoadState.Loading)
}

/**
 * Adds the page index to a video player error before forwarding it.
 */
private fun onPhotoLoadError(onVideoFetchError: (Int, Exception) -> Unit, index: Int, exception: Exception) {
    onVideoFetchError(index, exception)
}

/**
 * Same mapping as onPhotoLoadState, used for the still image of a live photo.
 */
private fun onLivePhotoLoadState(setLoading: (Int, Boolean) -> Unit, index: Int, state: PhotoItemLoadState) {
    setLoading(index, state == PhotoItemLoadState.Loading)
}

/**
 * Adds the page index to a live photo video error before forwarding it.
 */
private fun onLivePhotoLoadError(onVideoFetchError: (Int, Exception) -> Unit, index: Int, exception: Exception) {
    onVideoFetchError(index, exception)
}

/**
 * Reports the page index when a long press finds that the live photo video's cache load failed.
 */
private fun onLivePhotoTap(onLivePhotoFetchButtonClicked: (Int) -> Unit, index: Int) {
    onLivePhotoFetchButtonClicked(index)
}

/**
 * Places the top and bottom bars inside the caller's Box, aligned to its top and bottom edges.
 */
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
    // The merge icon shows only for MergePhoto items. The live photo icon shows only for live
    // photo items, and it is enabled by isVideoVisible, which the screen fills from
    // isLivePhotoIconEnable.
    LightboxTopBar(
        modifier = Modifier.align(Alignment.TopCenter),
        title = title,
        mergePhotoIconState = MergePhotoIconState(
            isVisible = item.photo is BeePhoto.MergePhoto,
            isBubbleVisible = state.shouldShowMergePhotoBubble,
        ),
        livePhotoIconState = LivePhotoIconState(
            isVisible = item is LightboxUiState.Item.LivePhoto,
            isEnable = isVideoVisible,
            videoState = ytVideoState,
        ),
        onBackClick = { onPageChanged(pagerState.currentPage) },
        onMergeClick = onBackButtonClicked,
        onLivePhotoClick = { onLivePhotoToggle(item, ijkPlayerAdapter, onPrimaryChanged, pagerState, livePhotoState) },
    )

    // Each bottom action sends the photo of the settled page, which may be null.
    LightboxBottomBar(
        modifier = Modifier.align(Alignment.BottomCenter),
        onInfoClick = { emitCurrentItemPhoto(state, pagerState, onAction) },
        onDownloadClick = { emitCurrentItemPhoto(state, pagerState, onDownload) },
        onShareClick = { emitCurrentItemPhoto(state, pagerState, onShare) },
    )
}

/**
 * Does nothing for items that are not live photos. A visible video is hidden. Otherwise a failed
 * cache load reports the settled page through onPrimaryChanged instead of showing the video, and
 * any other state asks the adapter to show it. Example: a hidden video in LoadCache.Failed reports
 * the settled index.
 */
private fun onLivePhotoToggle(
    item: LightboxUiState.Item,
    ijkPlayerAdapter: LivePhotoAdapter,
    onPrimaryChanged: (Int) -> Unit,
    pagerState: PagerState,
    livePhotoState: MutableState<LivePhotoState?>,
) {
    if (item !is LightboxUiState.Item.LivePhoto) return
    when {
        (livePhotoState.value?.isVideoVisible ?: false) -> ijkPlayerAdapter.setVideoVisibillity(false)

        item.video is LightboxUiState.Item.Video.LoadCache.Failed -> onPrimaryChanged(pagerState.settledPage)
        else -> ijkPlayerAdapter.setVideoVisibillity(true)
    }
}

/**
 * Reads settledPage, so an action tapped in the middle of a swipe targets the page that last
 * settled.
 */
private fun emitCurrentItemPhoto(
    state: LightboxUiState,
    pagerState: PagerState,
    onAction: (BeePhoto?) -> Unit,
) {
    onAction(state.getItemPhoto(pagerState.settledPage))
}

// Releases the video of the page being left, then reports the current page.
private fun leaveCurrentPage(onPrimaryChanged: (Int) -> Unit, pagerState: PagerState, primaryPlayer: State<Player?>) {
    primaryPlayer.value.leaveVideoAction()
    onPrimaryChanged(pagerState.currentPage)
}

/**
 * The top and bottom gradients appear only together with the toolbar. They are sized from its
 * state, so they cover the bars and the system insets beneath them.
 */
@Composable
private fun LightboxShadow(toolbarState: ToolbarState) {
    Crossfade(
        targetState = toolbarState.isVisible,
        modifier = Modifier.fillMaxSize(),
        label = "Shadow",
    ) { visible ->
        if (visible) {
            Box(Modifier.fillMaxSize()) {
                TopShadow(this, height = toolbarState.topShadowHeight)
                BottomShadow(this, height = toolbarState.bottomShadowHeight)
            }
        }
    }
}

/**
 * Stacks a live photo's video under its still image and fades the image out whenever the video
 * should be seen. Gesture handlers are added only after the image has loaded. Unless the icon
 * showed the video, a long press shows it while held. Zoom or plain taps come from
 * setZoomableOrClickable. The four effects at the end play or pause the video, bind the settled
 * page's state to the adapter, auto-hide an icon-shown video when it ends, and mirror downloading
 * into the processing flag.
 */
@Composable
private fun LivePhotoItem(
    position: Int,
    image: LightboxUiState.Item.LivePhoto,
    player: Player,
    exoPlayerId: Int,
    livePhotoAdapter: LivePhotoAdapter,
    currentLivePhotoState: MutableState<LivePhotoState?>,
    onClick: () -> Unit,
    onPhotoLoadState: (PhotoItemLoadState) -> Unit,
    onException: (Exception) -> Unit,
    onSnackbar: (SnackbarState) -> Unit,
    onPlayVideoFailed: () -> Unit
) {
    // One zoom state is shared: the outer zoomable modifier uses it, and the inner image reports
    // its content size into it.
    val zoomState = rememberZoomState()
    val livePhotoState = rememberLivePhotoState(image)
    var modifier = Modifier
        .fillMaxSize()
    // These flags are captured by the press closures and also serve as the pointerInput keys
    // below.
    val isVideoLoadCacheFailed = image.video is LightboxUiState.Item.Video.LoadCache.Failed
    val isVideoPlayVideoPlayable = image.video is LightboxUiState.Item.Video.PlayVideo.Playable
    // Until the still image has loaded, the outer box has no gesture handlers of its own.
    if (livePhotoState.photoItemLoadState == PhotoItemLoadState.Loaded) {
        if (!livePhotoState.isVideoVisibleByClickingIcon) {
            // Long press shows the video while held; release hides it again.
            val onPress = {
                if (isVideoLoadCacheFailed) {
                    onPlayVideoFailed()
                } else if (isVideoPlayVideoPlayable) {
                    livePhotoState.setVideoVisibility(isVisible = true)
                }
            }
            val onRelease = {
                livePhotoState.setVideoVisibility(isVisible = false)
            }
            // Keyed on both flags, so the detector restarts with fresh closures when the video's
            // availability changes.
            modifier = modifier.pointerInput(isVideoLoadCacheFailed, isVideoPlayVideoPlayable) {
                detectLongClickGestures(
                    { onPress() },
                    { onRelease() }
                )
            }
        }
        // Chained after the long-press detector, so both handlers sit on the same modifier.
        modifier = setZoomableOrClickable(
            modifier,
            image,
            zoomState,
            livePhotoState,
            onClick
        )
    }
    // Animates the still image's alpha from isPhotoVisible: 1 shows the image, and 0 lets the
    // video beneath show through.
    val photoAlpha by animateFloatAsState(
        targetValue = if (livePhotoState.isPhotoVisible) 1f else 0.0f,
        label = "PhotoIItem"
    )
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Composed first in the Box, so it sits under the still image.
        LivePhotoVideo(
            video = image.video,
            player = player,
            exoPlayerId = exoPlayerId,
            onException = onException
        )
        // alpha is applied before the black background, so at full alpha the image layer is opaque
        // and hides the video behind it.
        val photoModifier = Modifier
            .alpha(photoAlpha)
            .background(Color.Black)
        // Zoom and the click overlay are turned off here because the outer modifier handles them.
        // Load states update the local state first and are then reported upward.
        PhotoItem(
            photoModifier,
            image.image,
            false,
            false,
            onClick = onClick,
            onLoadStateChanged = {
                livePhotoState.changePhotoItemLoadState(it)
                onPhotoLoadState(it)
            },
            onSnackbar = onSnackbar,
            onSizeChanged = { zoomState.setContentSize(it) }
        )
    }
    detectToPlayOrPauseLivePhotoVideo(
        photo = image,
        player = player,
        state = livePhotoState
    )
    detectToBindLivePhotoAdapter(
        index = position,
        adapter = livePhotoAdapter,
        state = currentLivePhotoState,
        livePhotoState = livePhotoState
    )
    detectToAutoHideLivePhotoVideo(
        isVideoPreview = image.video is LightboxUiState.Item.Video.Preview,
        state = livePhotoState,
        playbackState = exoPlayerId
    )
    detectLivePhotoProcessing(
        video = image.video,
        livePhotoState = livePhotoState
    )
}

/**
 * Draws the video layer of a live photo: a failure icon, the player when playable, a spinner until
 * the first ready state, and download progress. exoPlayerId is the playback state value that
 * rememberVideoItemLoadState tests with isReady.
 */
@Composable
private fun LivePhotoVideo(
    video: LightboxUiState.Item.Video,
    player: Player,
    exoPlayerId: Int,
    onException: (Exception) -> Unit
) {
    val containerAlignment = Alignment.TopStart
    // The media state is bound to the shared player passed in, not to a player of its own.
    val mediaState = rememberMediaState(player = player)
    val itemState = rememberVideoItemLoadState(video = video, playbackState = exoPlayerId)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = containerAlignment) {
        if (video is LightboxUiState.Item.Video.LoadCache.Failed) {
            LoadMediaFailedPage()
        }
        if (video is LightboxUiState.Item.Video.PlayVideo.Playable) {
            BeeComposeMediaPlayer(
                modifier = Modifier.align(alignment = Alignment.Center),
                player = player,
                state = mediaState,
                url = video.videoFileUri,
                onError = { error -> onException(error) }
            ) { }
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color.Transparent,
                content = { }
            )
        }
        if (itemState.isLoading) {
            LoadingPage()
        }
        if (video is LightboxUiState.Item.Video.LoadCache.Downloading) {
            DownloadingVideoProgress(progress = video.progress)
        }
    }
}

/**
 * Shows a preview of the photo through Glide. DiskCacheStrategy.ALL caches both the source and the
 * transformed data, and fitCenter scales the image to fit.
 */
@Composable
private fun Thumbnail(photo: BeePhoto) {
    val requestOptions = remember { RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter() }
    val imageOptions = remember { ImageOptions() }
    // HEIC photos are loaded at the large size, everything else at the small-medium size.
    val imageModel = remember(photo) {
        BeePhotoImageModel(
            photo,
            if (MediaTypeUtil.isHeic(photo.name)) ImageSize.Large else ImageSize.SmallMedium,
        )
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The loading and failure slots are empty, so nothing appears until a bitmap arrives, and
        // a null bitmap draws nothing either.
        GlideImage(
            imageModel = { imageModel },
            modifier = Modifier.fillMaxSize(),
            requestOptions = { requestOptions },
            imageOptions = imageOptions,
            loading = { },
            success = { state ->
                state.imageBitmap?.let { bitmap ->
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            },
            failure = { },
        )
    }
}

/**
 * Dims the page and shows a 90dp ring with a 4dp stroke, with the percentage text that
 * StringUtil.convertProgressToPercentage builds from progress.
 */
@Composable
private fun DownloadingVideoProgress(progress: Float) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoadingMaskColor)
    ) {
        RoundedCircularProgress(
            progress,
            4.dp,
            colorResource(R.color.white),
            colorResource(R.color.white),
            colorResource(R.color.transparent),
            Modifier
                .size(90.dp)
                .align(Alignment.Center)
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = StringUtil.convertProgressToPercentage(progress),
                    modifier = Modifier.wrapContentSize(Alignment.Center),
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Shows the thumbnail while loading, then the full-size image through GalleryViewer for Viewable
 * photos. Each GalleryViewer slot sets loadState and reports it through onLoadStateChanged. A
 * photo that is not Viewable keeps loadState at Loading, so only its thumbnail is shown.
 */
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
    // The Large model is rebuilt only when the underlying photo changes.
    val beePhotoModel = remember(photo.photo) {
        BeePhotoImageModel(photo.photo, ImageSize.Large)
    }
    var loadState by remember { mutableStateOf(PhotoItemLoadState.Loading) }
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Show the thumbnail until the full-size image has loaded.
        if (loadState == PhotoItemLoadState.Loading) {
            Thumbnail(photo.photo)
        }
        if (photo is LightboxUiState.Item.Photo.Viewable) {
            // zoomable and useClickGesture follow zoomEnabled and showOverlay; live photos pass
            // false for both.
            GalleryViewer(
                model = beePhotoModel,
                contentScale = ContentScale.Fit,
                zoomable = zoomEnabled,
                useClickGesture = showOverlay,
                onClick = { onClick() },
                loading = {
                    LoadingPage(onClick = onClick)
                    loadState = PhotoItemLoadState.Loading
                    onLoadStateChanged(loadState)
                },
                successful = {
                    loadState = PhotoItemLoadState.Loaded
                    onLoadStateChanged(loadState)
                },
                failed = {
                    if (photo is LightboxUiState.Item.Photo.Viewable && photo.shouldOpenWithThirdPartyApp) {
                        OpenWithThirdPartyPage(
                            message = stringResource(R.string.can_not_display_image),
                            buttonLabel = stringResource(id = R.string.file_action_third_party_display),
                            onClick = onClick,
                            onButtonClick = { onOpenExternal(photo) },
                        )
                    } else {
                        // Photos without the third-party flag get the generic failure icon, which
                        // still forwards taps to onClick.
                        LoadMediaFailedPage(onClick = onClick)
                    }
                    loadState = PhotoItemLoadState.LoadFailed
                    onLoadStateChanged(loadState)
                },
                onShowSnackbar = onSnackbar,
                onSizeChanged = onSizeChanged,
            )
        }
    }
}

/**
 * The mask is clickable, without ripple, only when onClick is given. Without one, taps are left to
 * enclosing handlers such as the clickable Box in VideoItem.
 */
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

@Composable
private fun LoadMediaFailedPage(
    onClick: (() -> Unit)? = null,
) {
    // The column is made clickable only when onClick is given. Equal-weight spacers above and
    // below the 120dp icon center it vertically.
    val defaultModifier = Modifier.fillMaxSize().run { onClick?.let { nonRippleClickable(onClick = it) } ?: this }
    Column(
        modifier = defaultModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        Image(
            painter = painterResource(id = R.drawable.ic_default_fail_xl),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Stacks the message above a button inside a box with 24dp padding. The whole page is tappable
 * only when onClick is given, separately from the button's own onButtonClick.
 */
@Composable
private fun OpenWithThirdPartyPage(
    message: String,
    buttonLabel: String,
    onClick: (() -> Unit)? = null,
    onButtonClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .run { onClick?.let { nonRippleClickable(onClick = it) } ?: this },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = message,
                color = LightMode.C4,
                textAlign = TextAlign.Center,
                style = BeeFont.LF7,
            )
            TextButton(onClick = onButtonClick) {
                Text(
                    text = buttonLabel,
                    color = LightMode.C6,
                    style = BeeFont.LF7,
                )
            }
        }
    }
}

/**
 * Decides whether the video thumbnail covers the player. A page that is not settled always shows
 * it. On the settled page it shows only while the index state is not ready, the video has not
 * failed, and readyOnce is unset. Example: settled, not ready and not failed gives true. Once
 * isReady holds, readyOnce is set, and the result is false from then on, even if later state
 * values are not ready. A failed video gives false, which leaves its failure page visible.
 */
@Composable
private fun rememberVideoItemThumbnailVisible(
    video: LightboxUiState.Item.Video,
    index: Int,
    isActive: Boolean
): Boolean {
    // Set once the page has been ready, so the thumbnail stays hidden afterwards
    var readyOnce by remember { mutableStateOf(false) }
    val visible by remember(video, index, isActive) {
        mutableStateOf(
            if (!isActive) {
                true
            } else {
                var show = false
                if (video !is LightboxUiState.Item.Video.LoadCache.Failed &&
                    video !is LightboxUiState.Item.Video.PlayVideo.Failed &&
                    !readyOnce
                ) {
                    if (isReady(index)) {
                        readyOnce = true
                    }
                    if (!isReady(index)) {
                        show = true
                    }
                }
                show
            }
        )
    }
    return visible
}

/**
 * Set the initial controller visibility for the first video composing.
 */
@Composable
private fun checkToInitializeControllerVisibility(state: MediaState, index: Int) {
    // Until the state first reads ready, the controller is forced hidden on every composition. The
    // first ready composition shows it and sets flag, and after that this function leaves the
    // controller to user taps.
    var flag by remember { mutableStateOf(false) }
    if (flag) return
    if (isReady(index)) {
        flag = true
        state.isControllerShowing = true
    } else {
        state.isControllerShowing = false
    }
}

@Composable
private fun detectControllerVisibility(
    video: LightboxUiState.Item.Video?,
    state: MediaState,
    onControllerVisibilityChanged: (Boolean) -> Unit,
) {
    var isControllerShowing = state.isControllerShowing

    // isControllerShowing is read during composition and used as an effect key, so the effect
    // restarts on every change. Only Playable videos report the value.
    LaunchedEffect(video, isControllerShowing) {
        if (video is LightboxUiState.Item.Video.PlayVideo.Playable) {
            onControllerVisibilityChanged(state.isControllerShowing)
        }
    }
}

@Composable
private fun detectToShowSnackbar(
    state: LightboxUiState,
    onShowSnackbar: (snackbarState: SnackbarState) -> Unit = {},
) {
    // Keyed on the snackbar value, so the same value again does not fire, and null is ignored.
    LaunchedEffect(state.snackbarState) {
        state.snackbarState?.let(onShowSnackbar)
    }
}

@Composable
private fun detectToSetRequestedOrientation() {
    val activity = LocalContext.current.findActivity()

    // Let the user rotate freely while shown, then restore the original orientation on leave.
    val originalOrientation = remember(activity) { activity.requestedOrientation }
    // DisposableEffect(Unit) runs its body once and its onDispose once, when the screen leaves
    // composition. originalOrientation was captured during composition, before this effect changes
    // the value.
    DisposableEffect(Unit) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        onDispose {
            activity.requestedOrientation = originalOrientation
        }
    }
}

@Composable
private fun detectToPlayOrPauseLivePhotoVideo(
    photo: LightboxUiState.Item.LivePhoto,
    player: Player?,
    state: LivePhotoState,
) {
    val hasVideo = photo.video is LightboxUiState.Item.Video.PlayVideo.Playable
    val isVideoVisible = state.isVideoVisible
    // Keyed on playability and visibility; a video that is not playable leaves the player alone.
    // Each showing seeks to 0 and plays, so the clip restarts from the beginning, while hiding
    // only pauses.
    LaunchedEffect(hasVideo, isVideoVisible) {
        if (!hasVideo) return@LaunchedEffect

        if (state.isVideoVisible) {
            player?.seekTo(0)
            player?.play()
        } else {
            player?.pause()
        }
    }
}

@Composable
private fun detectToSetPlayWhenReady(
    item: LightboxUiState.Item,
    player: Player?,
) {
    // Keyed on the item object, so replacing the settled item applies the flag again.
    LaunchedEffect(item) {
        if (item is LightboxUiState.Item.LivePhoto) {
            player?.playWhenReady = false
        } else {
            player?.playWhenReady = true
        }
    }
}

@Composable
private fun detectToBindLivePhotoAdapter(
    index: Int,
    adapter: LivePhotoAdapter,
    state: MutableState<LivePhotoState?>,
    livePhotoState: LivePhotoState,
) {
    // Only the page matching the adapter's settledPage binds; neighbours composed during a swipe
    // do nothing.
    val isSettledPage = index == adapter.settledPage
    // rememberLivePhotoState returns a new object after every change, so this effect reruns and
    // keeps the screen-level holder current.
    LaunchedEffect(isSettledPage, adapter, livePhotoState) {
        if (!isSettledPage) return@LaunchedEffect

        // Bind the state to adapter so we can control the video view if needed:
        adapter.onSetVideoVisibility = livePhotoState::setVideoVisibility

        // Hook the state to state to update the component if needed:
        state.value = livePhotoState
    }
}

@Composable
private fun detectToAutoHideLivePhotoVideo(
    isVideoPreview: Boolean,
    state: LivePhotoState,
    playbackState: Int,
) {
    // Runs on each change of the playback state value. The visibility source is read when the
    // effect starts, so a change of source alone does not restart this check.
    LaunchedEffect(playbackState) {
        val isLongClick = state.videoVisibilitySource == LivePhotoState.VideoVisibilitySource.LongClick
        // Disable auto-hide when it comes to preview or is long-pressed:
        if (isVideoPreview || isLongClick) return@LaunchedEffect

        // Hide the video output when the video is ended:
        if (playbackState.isEnded) {
            state.setVideoVisibility(isVisible = false)
        }
    }
}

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
    val status = livePhotoState.isVideoVisible
    val isLivePhotoZoom = !(status && !isPlayVideo)

    // Example: a visible video in LoadCache.Downloading gives false, so zoom is off and only taps
    // are detected. A visible PlayVideo, or any hidden video, keeps zoom, and its onTap also calls
    // onClick.
    return if (isLivePhotoZoom) {
        modifier.zoomable(state, onTap = { onClick() })
    } else {
        modifier.pointerInput(isLivePhotoZoom) { detectClickGestures { onClick() } }
    }
}

@Composable
private fun detectLivePhotoProcessing(video: LightboxUiState.Item.Video, livePhotoState: LivePhotoState) {
    // Downloading counts as processing. The flag is pushed into the state at first composition and
    // again on each change of this boolean.
    val isProcessing = video is LightboxUiState.Item.Video.LoadCache.Downloading
    LaunchedEffect(isProcessing) {
        livePhotoState.setProcessing(isProcessing)
    }
}

/**
 * True only when the bound state's image has loaded, the current item is a live photo whose video
 * is Playable or whose cache load Failed, and that video is not visible. Example: a null holder
 * gives false. A loaded live photo with a hidden Playable video gives true, and showing the video
 * turns it false.
 */
private fun isLivePhotoIconEnable(
    currentItem: LightboxUiState.Item,
    livePhotoState: LivePhotoState?
): Boolean {
    val isModalVisible = livePhotoState?.photoItemLoadState == PhotoItemLoadState.Loaded

    val isPlayable = currentItem is LightboxUiState.Item.LivePhoto &&
            currentItem.video is LightboxUiState.Item.Video.PlayVideo.Playable

    val isSDCachePending = currentItem is LightboxUiState.Item.LivePhoto &&
            currentItem.video is LightboxUiState.Item.Video.LoadCache.Failed

    val iconHide = !(livePhotoState?.isVideoVisible ?: false)
    return isModalVisible && (isPlayable || isSDCachePending) && iconHide
}

private fun Player?.leaveVideoAction() {
    // A null player is left untouched.
    if (this == null) return
    stop()
    release()
    removeMediaItem(0)
}

// -1 marks an index that has not been set yet.
private fun Int.isNotInitialized(): Boolean = this == -1

/**
 * Takes the caller's BoxScope explicitly so it can align to the bottom edge. The gradient runs
 * downward from transparent to half-opaque black, darkening the area behind the bottom bar.
 */
@Composable
private fun BottomShadow(scope: BoxScope, height: Dp) {
    with(scope) {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .align(Alignment.BottomCenter)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.5f),
                        ),
                    ),
                ),
        )
    }
}

/**
 * Mirror of BottomShadow: aligned to the top edge, with the gradient running from half-opaque
 * black at the top to transparent.
 */
@Composable
private fun TopShadow(scope: BoxScope, height: Dp) {
    with(scope) {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .align(Alignment.TopCenter)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.5f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
    }
}

/**
 * Renders one video page over the shared player. index is the playback state value, and it drives
 * the loading flag, the thumbnail and the controller's first showing. Layers from bottom to top
 * are: failure icon, player with its controller, the third-party open page for PlayVideo.Failed,
 * the thumbnail, the loading spinner and the download progress.
 */
@Composable
private fun VideoItem(
    video: LightboxUiState.Item.Video,
    toolbarState: ToolbarState,
    player: Player,
    index: Int,
    isSelected: Boolean,
    deviceVolumeState: DeviceVolumeState,
    onClick: () -> Unit,
    onPlayerError: (exception: Exception) -> Unit,
    onControllerShowingChanged: (Boolean) -> Unit,
    onItemAction: (item: LightboxUiState.Item) -> Unit,
    onPlayerVolumeStateChanged: () -> Unit,
) {
    // Each page has its own media state, bound to the shared player; the volume state is derived
    // from it.
    val state = rememberMediaState(player = player)
    val playerVolumeState = rememberPlayerVolumeState(state)
    val thumbnailVisible = rememberVideoItemThumbnailVisible(
        video = video,
        index = index,
        isActive = isSelected,
    )
    val videoItemLoadState = rememberVideoItemLoadState(video, index)
    // A tap anywhere, shown without ripple, flips the media controller and then calls onClick,
    // which toggles the toolbar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = NoRippleInteractionSource(),
                indication = null,
                onClick = {
                    state.isControllerShowing = !state.isControllerShowing
                    onClick()
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        if (video is LightboxUiState.Item.Video.LoadCache.Failed) {
            LoadMediaFailedPage()
        }

        if (video is LightboxUiState.Item.Video.PlayVideo.Playable) {
            BeeComposeMediaPlayer(
                modifier = Modifier.align(Alignment.Center),
                player = player,
                state = state,
                url = video.videoFileUri,
                onError = { error -> onPlayerError(error) },
            ) {
                // The controller only appears once the video has been ready at least once.
                if (videoItemLoadState.hasReadyFirstTime) {
                    LightboxVideoController(
                        mediaState = state,
                        playerVolumeState = playerVolumeState,
                        deviceVolumeState = deviceVolumeState,
                        values = PaddingValues(
                            start = 16.dp,
                            bottom = toolbarState.videoControllerBottomPadding,
                        ),
                    )
                }
            }
        }

        if (video is LightboxUiState.Item.Video.PlayVideo.Failed) {
            OpenWithThirdPartyPage(
                message = stringResource(R.string.can_not_play_video),
                buttonLabel = stringResource(R.string.file_action_third_party_play),
                onButtonClick = { onItemAction(video) },
            )
        }

        // Appears instantly through a zero-length fade-in and fades out, so the thumbnail fades
        // away once playback is ready.
        AnimatedVisibility(
            visible = thumbnailVisible,
            enter = fadeIn(animationSpec = tween(0)),
            exit = fadeOut(),
        ) {
            Thumbnail(video.photo)
        }

        if (videoItemLoadState.isLoading) {
            LoadingPage()
        }

        if (video is LightboxUiState.Item.Video.LoadCache.Downloading) {
            DownloadingVideoProgress(video.progress)
        }
    }

    // Both run on every composition of the page. Controller changes reach the toolbar through
    // onControllerShowingChanged, which the caller filters to the settled page.
    checkToInitializeControllerVisibility(state, index)
    detectControllerVisibility(video, state, onControllerShowingChanged)

    // Runs once for each playerVolumeState instance, including the first, and tells the caller to
    // refresh its latest volume.
    LaunchedEffect(playerVolumeState) {
        onPlayerVolumeStateChanged()
    }
}
