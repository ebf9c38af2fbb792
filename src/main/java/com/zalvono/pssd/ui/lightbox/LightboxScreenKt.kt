package com.zalvono.pssd.ui.lightbox

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.github.alveren.compose.media.rememberMediaState
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.common.player.BeeComposeMediaPlayer
import com.zalvono.pssd.ui.theme.NoRippleInteractionSource

/**
 * The gradient runs from transparent to 50% black toward the bottom edge. BoxScope is passed in so
 * the spacer can align itself.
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
 * This mirrors BottomShadow, darkest at the top edge.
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
    // One media state is shared by the player, the controller and the tap handler, so they all see
    // the same controller visibility.
    val state = rememberMediaState(player = player)
    val playerVolumeState = rememberPlayerVolumeState(state)
    val thumbnailVisible = rememberVideoItemThumbnailVisible(
        video = video,
        index = index,
        isSelected = isSelected,
    )
    val videoItemLoadState = rememberVideoItemLoadState(video, index)
    // Each tap flips the controller's visibility before notifying the caller. The ripple and
    // indication are turned off, so a tap leaves no visual mark.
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
                source = video.videoFileUri,
                onPlayerError = { error -> onPlayerError(error) },
            ) {
                // The controller only appears once the video has been ready at least once.
                if (videoItemLoadState.hasReadyFirstTime) {
                    // The bottom padding comes from the toolbar state, so the controls sit above
                    // the toolbar.
                    LightboxVideoController(
                        state = state,
                        playerVolumeState = playerVolumeState,
                        deviceVolumeState = deviceVolumeState,
                        paddingValues = PaddingValues(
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
                actionLabel = stringResource(R.string.file_action_third_party_play),
                onOpenWithThirdParty = { onItemAction(video) },
            )
        }

        // Draw order matters here: the thumbnail is placed after the player, so it covers the
        // video until hidden. A zero-length fade-in makes it appear at once, while the default
        // fade-out lets the video show through gradually.
        AnimatedVisibility(
            visible = thumbnailVisible,
            enter = fadeIn(animationSpec = tween(0)),
            exit = fadeOut(),
        ) {
            Thumbnail(video.photo)
        }

        // The loading indicator comes after the thumbnail and is drawn on top of it.
        if (videoItemLoadState.isLoading) {
            LoadingPage()
        }

        // The download progress is placed last, so it draws above everything else in the box.
        if (video is LightboxUiState.Item.Video.LoadCache.Downloading) {
            DownloadingVideoProgress(video.progress)
        }
    }

    checkToInitializeControllerVisibility(state, index)
    detectControllerVisibility(video, state, onControllerShowingChanged)

    // This runs on first composition and again whenever playerVolumeState changes to an unequal
    // value.
    LaunchedEffect(playerVolumeState) {
        onPlayerVolumeStateChanged()
    }
}
