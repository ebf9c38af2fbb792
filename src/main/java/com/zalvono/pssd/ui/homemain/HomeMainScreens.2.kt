package com.zalvono.pssd.ui.homemain

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.home.QuickDropPopupPositionProvider

@Composable
fun HomeMainScreenTopBar(
    homeMainViewModel: HomeMainViewModel
) {
    // The composition loads from assets in the background; until it is ready it is null and the
    // uploading button draws no animation.
    val iconUploading by rememberLottieComposition(
        LottieCompositionSpec.Asset(
            "bt_uploading.json"
        )
    )
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(id = R.drawable.ic_bee),
            contentDescription = stringResource(id = R.string.str_null),
            modifier = Modifier.align(Alignment.Center),
        )
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Reading the status value here makes the bar recompose and swap icons whenever the
            // status changes.
            when (val curState = homeMainViewModel.menuItemStatus.value) {
                is UploadMenuItemStatus.Uploading -> {
                    IconButton(
                        onClick = {
                            homeMainViewModel.sendUiAction(
                                HomeMainViewModel.UiAction.OpenUploadQueueActivity
                            )
                        },
                        modifier = Modifier
                            .size(32.dp)
                            .align(Alignment.CenterVertically)
                    ) {
                        LottieAnimation(
                            composition = iconUploading,
                            iterations = LottieConstants.IterateForever
                        )
                    }
                }

                is UploadMenuItemStatus.History -> {
                    IconButton(
                        onClick = {
                            homeMainViewModel.sendUiAction(
                                HomeMainViewModel.UiAction.OpenUploadQueueActivity
                            )
                        },
                        modifier = Modifier
                            .size(32.dp)
                            .align(Alignment.CenterVertically)
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_upload_history),
                            contentDescription = stringResource(id = R.string.str_null),
                            modifier = Modifier.align(androidx.compose.ui.Alignment.CenterVertically),
                            tint = Color.Black,
                        )
                    }
                }

                UploadMenuItemStatus.Empty -> {
                    //Not show any icon when status is empty.
                }
            }
        }

        // The tip is shown only while an upload icon is on screen, that is, for Uploading or
        // History.
        if (homeMainViewModel.menuItemStatus.value != UploadMenuItemStatus.Empty) {
            UploadProgressPopupTip(homeMainViewModel)
        }
    }
}

@Composable
fun UploadProgressPopupTip(homeMainViewModel: HomeMainViewModel) {
    // The flag is read from the view model once and then held in composition state, so after
    // dismissal the tip stays hidden here and, because the view model records it, stays hidden on
    // later screens too.
    var enabledHint by remember { mutableStateOf(!homeMainViewModel.hasShownUploadPopupHint()) }
    // Once the tip is dismissed or was already shown, nothing below composes, so the popup is
    // removed on the next recomposition rather than through the exit transition.
    if (!enabledHint) {
        return
    }

    // Both steps are needed: clearing the local flag hides the tip now, and recording it in the
    // view model keeps the tip from coming back.
    val onDismiss: () -> Unit = {
        enabledHint = false
        homeMainViewModel.setBackupUploadHintShown()
    }

    val popupPositionProvider = QuickDropPopupPositionProvider()

    // Starts hidden so the tip animates in on first composition
    val state = remember { MutableTransitionState(false) }
    // The state starts false and the target is set to true on every composition, so the enter
    // transition runs once and later assignments change nothing.
    state.targetState = true

    // Keep the popup while the tip is shown or still animating
    if (state.currentState || state.targetState || !state.isIdle) {
        // Focus stays with the screen beneath. A click outside goes through onDismiss, so it also
        // records that the hint was shown.
        Popup(
            onDismissRequest = { onDismiss() },
            popupPositionProvider = popupPositionProvider,
            properties = PopupProperties(
                focusable = false,
                dismissOnBackPress = true,
                dismissOnClickOutside = true
            )
        ) {
            // Enter and exit each take 500 ms, fading while sliding by the tip's full height from
            // above its resting place.
            AnimatedVisibility(
                visibleState = state,
                enter = fadeIn(animationSpec = tween(500)) + slideInVertically(
                    initialOffsetY = { fullHeight -> -fullHeight },
                    animationSpec = tween(500)
                ),
                exit = fadeOut(animationSpec = tween(500)) + slideOutVertically(
                    targetOffsetY = { fullHeight -> -fullHeight },
                    animationSpec = tween(500)
                ),
            )
            {
                Surface(color = Color.Transparent) {
                    Column {
                        Row {
                            // This spacer pushes the card right inside the popup. The row is 322 +
                            // 250 = 572 dp wide before QuickDropPopupPositionProvider places it.
                            Spacer(modifier = Modifier.width(322.dp))
                            // The 12 dp padding comes after the 250 dp width, so the drawn card is
                            // 250 − 2 × 12 = 226 dp wide, and the margin leaves room for the
                            // elevation shadow.
                            Card(
                                backgroundColor = Color(0xFF1C1D1E),
                                shape = RoundedCornerShape(10.dp),
                                elevation = 10.dp,
                                modifier = Modifier
                                    .width(250.dp)
                                    .padding(horizontal = 12.dp, vertical = 12.dp)
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier
                                        .padding(horizontal = 12.dp, vertical = 8.dp)
                                ) {
                                    Spacer(modifier = Modifier.width(width = 8.dp))
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_pooh_chuchu),
                                        contentDescription = stringResource(id = R.string.str_null),
                                        modifier = Modifier
                                            .padding(top = 12.dp, bottom = 4.dp)
                                            .align(Alignment.CenterVertically),
                                        tint = Color.White,
                                    )
                                    Spacer(modifier = Modifier.width(width = 12.dp))
                                    Column {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.Start
                                        ) {
                                            Text(
                                                text = stringResource(id = R.string.str_quick_drop),
                                                color = Color.White,
                                                fontWeight = FontWeight.W600,
                                                fontSize = 14.sp,
                                                lineHeight = 20.sp,
                                                modifier = Modifier
                                                    .padding(start = 4.dp)
                                            )
                                        }
                                        // A fixed 170 dp width makes the tip text wrap inside the
                                        // card instead of widening it.
                                        Text(
                                            text = stringResource(id = R.string.str_show_uploading_artworks_tip),
                                            style = MaterialTheme.typography.subtitle1,
                                            color = Color.White,
                                            modifier = Modifier
                                                .width(width = 170.dp)
                                                .wrapContentHeight()
                                                .padding(start = 4.dp, bottom = 8.dp)
                                        )
                                        // The bottom padding is inside the 20 dp height, which
                                        // leaves 20 − 8 = 12 dp for the button itself.
                                        PsButtonT6(
                                            modifier = Modifier
                                                .height(height = 20.dp)
                                                .fillMaxWidth()
                                                .padding(start = 4.dp, bottom = 8.dp),
                                            type = PsButtonTypes.Danger,
                                            text = stringResource(id = R.string.str_got_it),
                                            singleLine = true,
                                            onClick = {
                                                onDismiss()
                                            }
                                        )
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
