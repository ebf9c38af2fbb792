/*
 * Builds the lightbox's overlay bars in Compose: a top bar with a back button, a centered title
 * and optional live-photo and merged-format buttons, and a bottom bar with share, info and
 * download buttons. The top bar draws the title over the whole button row. It works out the pixel
 * width of the buttons on each side so the middle-ellipsized title stays clear of them. The
 * live-photo button plays a looping Lottie animation. Its playing flag is set by a delayed effect
 * that restarts whenever a new icon state arrives. Both bars provide a light ripple theme to the
 * buttons inside them.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.zalvono.pssd.ui.lightbox

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieClipSpec
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.zalvono.pssd.R
import com.zalvono.pssd.extension.launchOnMainWithDelay
import com.zalvono.pssd.extension.toPx
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.BeeDriveMessageDialog
import com.zalvono.pssd.ui.common.BubblePopup
import com.zalvono.pssd.ui.common.BubblePopupDefault
import com.zalvono.pssd.ui.common.LightRippleTheme
import com.zalvono.pssd.ui.common.MiddleEllipsisText
import com.zalvono.pssd.ui.common.rememberBeeDriveDialogState
import com.zalvono.pssd.ui.theme.NoRippleInteractionSource

/**
 * The title sits in the same Box as the button row rather than between the buttons, so it is
 * centered on the full width. Any modifier passed in replaces the default one, and with it the
 * black-to-transparent gradient.
 */
@Composable
fun LightboxTopBar(
    modifier: Modifier =
        Modifier.background(
            brush =
                Brush.verticalGradient(
                    colors =
                        listOf(
                            Color.Black.copy(alpha = 0.5f),
                            Color.Transparent,
                        ),
                )
        ),
    title: String,
    mergePhotoIconState: MergePhotoIconState = MergePhotoIconState.Default,
    livePhotoIconState: LivePhotoIconState = LivePhotoIconState.Default,
    onBackClick: () -> Unit,
    onMergeClick: () -> Unit = {},
    onLivePhotoClick: () -> Unit = {},
) {
    // Recomputed only when one of the three visibility flags changes.
    val rightButtonsWidth = rememberRightButtonsWidth(livePhotoIconState, mergePhotoIconState)
    CompositionLocalProvider(LocalRippleTheme provides LightRippleTheme) {
        Box(
            modifier = modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // SpaceBetween keeps the back button at the start and the action group at the end,
            // whichever action icons are shown.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BackButton(onClick = onBackClick)

                Row(verticalAlignment = Alignment.CenterVertically) {
                    ActionButtons(
                        livePhotoIconState = livePhotoIconState,
                        mergePhotoIconState = mergePhotoIconState,
                        onLivePhotoClick = onLivePhotoClick,
                        onMergeClick = onMergeClick,
                    )
                }
            }

            // Uses the same 56.dp as the BackButton box, so the title reserves the back button's
            // full width on the left. toInt drops any fractional pixel.
            val titlePadding = 56.dp.toPx().toInt()
            // Title
            MiddleEllipsisText(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = LightMode.C4,
                textAlign = TextAlign.Center,
                style = BeeFont.LF6,
                leftActionButtonsWidth = titlePadding,
                rightActionButtonsWidth = rightButtonsWidth,
            )
        }
    }
}

/**
 * The 56.dp box with 4.dp padding leaves 48.dp for the IconButton. The left title reserve in
 * LightboxTopBar depends on this outer size.
 */
@Composable
private fun BackButton(onClick: () -> Unit) {
    Box(
        modifier =
            Modifier
                .size(56.dp)
                .padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        IconButton(onClick = onClick) {
            Icon(
                painter = painterResource(R.drawable.b_action_bar_back),
                contentDescription =
                    stringResource(
                        R.string.action_back_to,
                    ),
                tint = Color.White,
            )
        }
    }
}

/**
 * Items appear left to right as processing text, live-photo icon, then merge icon. A hidden icon
 * emits nothing, so the row shrinks around the rest.
 */
@Composable
private fun RowScope.ActionButtons(
    livePhotoIconState: LivePhotoIconState,
    mergePhotoIconState: MergePhotoIconState,
    onLivePhotoClick: () -> Unit,
    onMergeClick: () -> Unit,
) {
    // rememberRightButtonsWidth counts this text as a fixed 50.dp instead of measuring it.
    if (livePhotoIconState.processingTextVisible) {
        Text(
            text = stringResource(R.string.live_photo_icon_processing),
            color = LightMode.C11,
            style = BeeFont.LF10,
        )
    }

    // The whole state is passed along with the two flags because the icon also reads videoState.
    LivePhotoIcon(
        visible = livePhotoIconState.isVisible,
        enabled = livePhotoIconState.isEnable,
        state = livePhotoIconState,
        onClick = onLivePhotoClick,
    )

    MergePhotoIcon(
        visible = mergePhotoIconState.isVisible,
        bubbleVisible = mergePhotoIconState.isBubbleVisible,
        onClick = onMergeClick,
    )
}

/**
 * The icon is the anchor of a bubble popup. Tapping the icon opens an explanatory dialog. onClick
 * is wired to the bubble's dismiss request, not to the icon tap.
 */
@Composable
private fun MergePhotoIcon(
    visible: Boolean,
    bubbleVisible: Boolean,
    onClick: () -> Unit,
) {
    // Remembered before the visibility check, so the dialog state stays in the same composition
    // slot when the icon is hidden and shown again.
    val dialogState =
        rememberBeeDriveDialogState(message = stringResource(R.string.merged_format_dialog_description))
    if (visible) {
        BubblePopup(
            visible = bubbleVisible,
            onDismissRequest = onClick,
            settings =
                BubblePopupDefault.settings(
                    backgroundColor = LightMode.C6,
                    backgroundShape = RoundedCornerShape(8.dp),
                ),
            anchor = { modifier ->
                IconButton(
                    onClick = { dialogState.show() },
                    modifier = modifier,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_merged_format),
                        tint = Color.White,
                        contentDescription = stringResource(R.string.str_null),
                    )
                }
            },
            content = {
                Text(
                    text = stringResource(R.string.merged_format_bubble_message),
                    style = BeeFont.LF10.copy(color = Color.Black),
                )
            },
        )
        // Dismissing and confirming both only hide the dialog; neither does anything else.
        BeeDriveMessageDialog(
            dialogState = dialogState,
            onDismissRequest = { dialogState.hide() },
            onConfirmClick = { dialogState.hide() },
        )
    }
}

/**
 * Both Lottie compositions and the animation state are created before the visibility check, even
 * while the icon is hidden. When videoState is Ready, the clip covers only frames 0 to 1 and
 * loops, so the icon looks nearly still. Any other state loops the whole animation. The animation
 * advances only while isPlaying is true, and detectToUpdatePlayingState sets that flag.
 */
@Composable
private fun LivePhotoIcon(
    modifier: Modifier = Modifier,
    visible: Boolean,
    enabled: Boolean,
    state: LivePhotoIconState,
    onClick: () -> Unit,
) {
    val liveLottieComposition by rememberLottieComposition(LottieCompositionSpec.Asset("live_photo.json"))
    val loadingLottieComposition by rememberLottieComposition(LottieCompositionSpec.Asset("live_photo_processing.json"))
    val isPlaying = remember { mutableStateOf(false) }
    val clipSpec =
        if (state.videoState == LivePhotoIconState.VideoState.Ready) {
            LottieClipSpec.Frame(0, 1)
        } else {
            LottieClipSpec.Progress(0f, 1f)
        }
    // The third positional argument is restartOnPlay. Each time isPlaying turns true, playback
    // starts again from the start of the clip.
    val playingAnimationState =
        animateLottieCompositionAsState(
            liveLottieComposition,
            isPlaying.value,
            true,
            clipSpec = clipSpec,
            iterations = LottieConstants.IterateForever,
        )
    if (visible) {
        IconButton(
            onClick = onClick,
            modifier =
                modifier
                    .size(48.dp)
                    .padding(12.dp),
            enabled = enabled,
        ) {
            // During Processing the loading composition is drawn. Its progress still comes from
            // the animation driven by the live composition and its clip spec.
            LottieAnimation(
                composition =
                    if (state.videoState == LivePhotoIconState.VideoState.Processing) {
                        loadingLottieComposition
                    } else {
                        liveLottieComposition
                    },
                progress = { playingAnimationState.value },
            )
        }

        // Called only while the icon is visible, so hidden icons never schedule a playing-state
        // update.
        detectToUpdatePlayingState(state, isPlaying)
    }
}

/**
 * The Row's empty clickable with no indication takes taps that land between the buttons. Those
 * taps are handled by the bar instead of reaching the content beneath it.
 */
@Composable
fun LightboxBottomBar(
    modifier: Modifier = Modifier,
    onShareClick: () -> Unit = {},
    onInfoClick: () -> Unit = {},
    onDownloadClick: () -> Unit = {},
) {
    val interactionSource = remember { NoRippleInteractionSource() }
    CompositionLocalProvider(LocalRippleTheme provides LightRippleTheme) {
        Row(
            modifier =
                modifier
                    .height(56.dp)
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                    ) {},
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // SpaceBetween puts the three 64.dp boxes at the start, center and end. Each box's
            // alignment then pushes its icon to the matching side.
            LightboxBottomBarButton(
                alignment = Alignment.CenterStart,
                iconRes = R.drawable.ic_share,
                onClick = onShareClick,
            )
            LightboxBottomBarButton(
                alignment = Alignment.Center,
                iconRes = R.drawable.ic_info,
                onClick = onInfoClick,
            )
            LightboxBottomBarButton(
                alignment = Alignment.CenterEnd,
                iconRes = R.drawable.ic_download,
                onClick = onDownloadClick,
            )
        }
    }
}

/**
 * The 64.dp box and the inner IconButton both call onClick. A tap anywhere in the box fires the
 * action, and only the IconButton area shows a ripple.
 */
@Composable
private fun LightboxBottomBarButton(
    alignment: Alignment,
    iconRes: Int,
    onClick: () -> Unit,
) {
    val interactionSource = remember { NoRippleInteractionSource() }

    Box(
        modifier =
            Modifier
                .size(64.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
        contentAlignment = alignment,
    ) {
        IconButton(onClick = onClick) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = stringResource(R.string.str_null),
                colorFilter = ColorFilter.tint(LightMode.C18),
            )
        }
    }
}

/**
 * The effect is keyed on the whole LivePhotoIconState, so any non-equal new state restarts it.
 * After the delay, isPlaying becomes false only for Played and true otherwise. For example, Ready
 * loops the single-frame clip and Processing loops the full clip, while Played stops the
 * animation.
 */
@Composable
private fun detectToUpdatePlayingState(
    state: LivePhotoIconState,
    isPlaying: MutableState<Boolean>,
) {
    with(state) {
        // Update the playing state shortly after the video state changes
        val coroutineScope = rememberCoroutineScope()
        LaunchedEffect(this) {
            coroutineScope.launchOnMainWithDelay(30) {
                isPlaying.value = (videoState != LivePhotoIconState.VideoState.Played)
            }
        }
    }
}

/**
 * Adds buttonWidth for each visible icon, plus processingTextWidth when the processing text shows.
 * For example, with both icons and the text visible, a buttonWidth of 112 and a
 * processingTextWidth of 100 give 112 + 112 + 100 = 324. With nothing visible the result is 0.
 */
@Composable
private fun rememberRightButtonsWidth(
    livePhotoIconState: LivePhotoIconState,
    mergePhotoIconState: MergePhotoIconState,
): Int {
    val buttonWidth = 56.dp.toPx().toInt()
    val processingTextWidth = 50.dp.toPx().toInt()
    val isLivePhotoIconVisible = livePhotoIconState.isVisible
    val isMergeIconVisible = mergePhotoIconState.isVisible
    val isLivePhotoProcessingVisible = livePhotoIconState.processingTextVisible
    // The remember keys are only the three flags, so a change in buttonWidth or
    // processingTextWidth alone leaves the cached total as it is.
    return remember(isLivePhotoIconVisible, isMergeIconVisible, isLivePhotoProcessingVisible) {
        val visibleButtonCount =
            when {
                // Sums pixel widths: one buttonWidth for the live-photo icon and one for the merge
                // icon, each only when visible.
                livePhotoIconState.isVisible -> buttonWidth * 1
                else -> 0
            } + if (mergePhotoIconState.isVisible) buttonWidth else 0

        val total =
            when {
                // The processing text is counted even when neither icon is visible.
                livePhotoIconState.processingTextVisible -> visibleButtonCount + processingTextWidth
                else -> visibleButtonCount
            }

        total
    }
}
