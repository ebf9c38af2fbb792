package com.zalvono.pssd.ui.lightbox

import android.content.pm.ActivityInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.Player
import com.github.alveren.compose.media.MediaState
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.player.isEnded
import com.zalvono.pssd.util.findActivity

@Composable
private fun detectControllerVisibility(
    video: LightboxUiState.Item.Video?,
    state: MediaState,
    onControllerVisibilityChanged: (Boolean) -> Unit,
) {
    // Reading this value during composition makes it an effect key, so the effect re-runs whenever
    // controller visibility changes.
    var isControllerShowing = state.isControllerShowing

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
    // Keyed on the snackbar state, so the same value is not shown twice; null shows nothing.
    LaunchedEffect(state.snackbarState) {
        state.snackbarState?.let(onShowSnackbar)
    }
}

@Composable
private fun detectToSetRequestedOrientation() {
    val activity = LocalContext.current.findActivity()

    // Let the user rotate freely while shown, then restore the original orientation on leave.
    val originalOrientation = remember(activity) { activity.requestedOrientation }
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
    val isVideoVisible = state.isVideoVisible()
    LaunchedEffect(hasVideo, isVideoVisible) {
        if (!hasVideo) return@LaunchedEffect

        if (state.isVideoVisible()) {
            // Rewinding first makes the clip start from the beginning each time the video is
            // shown.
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
    LaunchedEffect(item) {
        if (item is LightboxUiState.Item.LivePhoto) {
            // A live photo must not start on its own; its playback follows video visibility
            // instead.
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
    // Only the settled page binds, so the adapter's callback and the shared state always point at
    // the page in view; other pages return early.
    val isSettledPage = index == adapter.settledPage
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
    // Keyed on playback state, so the end check runs on each state change.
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
