/*
 * Draws a full-screen quick-upload mask with photo, file and camera buttons plus a close button,
 * shown while the view model's quickDropMaskOpenState is true. BeeDropMask reads that state,
 * clickMode, the title state and three BeeDropActionButtonInfo objects from HomeMainViewModel and
 * passes them to the private composables below. Each upload button sends its BeeDropAction to the
 * view model and then sets the open state to false. Tapping the backdrop, pressing the close
 * button or pressing back only clears that state. clickMode switches the title, the labels and the
 * button colors between a fixed menu look and colors read from the button info objects.
 */
package com.zalvono.pssd.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideIn
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvono.pssd.R
import com.zalvono.pssd.extension.toPx
import com.zalvono.pssd.model.UploadFileWay
import com.zalvono.pssd.ui.BeeEasing
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.homemain.BeeDropAction
import com.zalvono.pssd.ui.homemain.BeeDropActionButtonInfo
import com.zalvono.pssd.ui.homemain.HomeMainViewModel

/**
 * offset is applied in pixels to the bottom button column during placement, so changing it moves
 * the buttons without remeasuring; the per-button slide-in starting offsets are also computed
 * here, in pixels.
 */
@Composable
internal fun BeeDropMask(
    homeMainViewModel: HomeMainViewModel,
    offset: IntOffset,
) {
    val quickDropMaskOpenState = homeMainViewModel.quickDropMaskOpenState
    val clickMode = homeMainViewModel.clickMode
    // remember keeps the first state object returned by the view model for the life of this
    // composition, while reads of its value still trigger recomposition.
    val quickDropTitle = remember { homeMainViewModel.quickDropTitle }
    // Shared by the backdrop's clickable with a null indication, so tapping the mask shows no
    // ripple.
    val interactionSource = remember { MutableInteractionSource() }

    val btFileOffsetX = 0
    // The file button sits in the middle of the row, so it slides only vertically, starting 123dp
    // below its final place.
    val btFileOffsetY = 123.dp.toPx().toInt()

    // Photo is the left button and starts 95dp to its right and 84dp below; camera is the right
    // button and starts 95dp to its left. Together with the file button, all three start near one
    // point under the middle of the row and fan out to their places. toPx results are truncated to
    // whole pixels because IntOffset needs ints.
    val btPhotoOffsetX = 95.dp.toPx().toInt()
    val btPhotoOffsetY = 84.dp.toPx().toInt()
    val btCameraOffsetX = -95.dp.toPx().toInt()
    val btCameraOffsetY = 84.dp.toPx().toInt()

    // The whole mask fades in and out over 33ms; the buttons' own enter animations run inside this
    // scope.
    AnimatedVisibility(
        visible = quickDropMaskOpenState.value,
        enter = fadeIn(
            tween(33),
        ),
        exit = fadeOut(
            tween(33),
        ),
    ) {
        // The buttons consume their own clicks, so only a tap elsewhere on the mask reaches this
        // handler and closes it.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                ) {
                    quickDropMaskOpenState.value = false
                },
            color = LightMode.CC1,
        ) {
            Column {
                // weight(1f) gives this column all the height the bottom column leaves free, and
                // the title is centered within it.
                Column(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    BeeDropTitle(clickMode = clickMode, quickDropTitle = quickDropTitle)
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset { offset },
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Bottom alignment lines up the bottoms of the side buttons with the bottom of
                    // the file column, so the 48dp spacer under the file button lifts it above the
                    // other two.
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        BeeDropActionButton(
                            modifier = createBeeDropActionButtonAnimatableModifier(
                                btPhotoOffsetX,
                                btPhotoOffsetY,
                            ),
                            clickMode = clickMode,
                            icon = painterResource(R.drawable.ic_photos_active),
                            iconDescription = stringResource(R.string.upload_type_photo),
                            buttonInfo = homeMainViewModel.btnUploadPhoto,
                        ) {
                            // The action is sent before the mask is closed, so the view model
                            // receives it even though the mask then fades out.
                            homeMainViewModel.sendBeeDropAction(
                                BeeDropAction.Action.OpenPhotoPicker(
                                    shouldRetryFailedTask = true,
                                    shouldOpenUploadQueueActivity = true,
                                    shouldShowSnackbar = false,
                                    uploadFileWay = UploadFileWay.BeeDrop,
                                )
                            )
                            quickDropMaskOpenState.value = false
                        }
                        Spacer(Modifier.size(36.dp))
                        Column {
                            BeeDropActionButton(
                                modifier = createBeeDropActionButtonAnimatableModifier(
                                    btFileOffsetX,
                                    btFileOffsetY,
                                ),
                                clickMode = clickMode,
                                icon = painterResource(R.drawable.bt_file),
                                iconDescription = stringResource(R.string.upload_type_file),
                                buttonInfo = homeMainViewModel.btnUploadFile,
                            ) {
                                homeMainViewModel.sendBeeDropAction(
                                    BeeDropAction.Action.OpenFilePicker(
                                        shouldRetryFailedTask = true,
                                        shouldOpenUploadQueueActivity = true,
                                        shouldShowSnackbar = false,
                                        uploadFileWay = UploadFileWay.BeeDrop,
                                    )
                                )
                                quickDropMaskOpenState.value = false
                            }
                            // Raises the file button 48dp above the photo and camera buttons,
                            // forming an arc.
                            Spacer(Modifier.size(48.dp))
                        }
                        Spacer(Modifier.size(36.dp))
                        BeeDropActionButton(
                            modifier = createBeeDropActionButtonAnimatableModifier(
                                btCameraOffsetX,
                                btCameraOffsetY,
                            ),
                            clickMode = clickMode,
                            icon = painterResource(R.drawable.bt_camera),
                            iconDescription = stringResource(R.string.upload_type_camera),
                            buttonInfo = homeMainViewModel.btnUploadCamera,
                        ) {
                            homeMainViewModel.sendBeeDropAction(
                                BeeDropAction.Action.OpenCamera(
                                    shouldRetryFailedTask = true,
                                    shouldOpenUploadQueueActivity = true,
                                    shouldShowSnackbar = false,
                                    uploadFileWay = UploadFileWay.BeeDrop,
                                )
                            )
                            quickDropMaskOpenState.value = false
                        }
                    }

                    BeeDropCloseButton(quickDropMaskOpenState)

                    // Together with the next spacer this leaves 92dp below the close button,
                    // before the offset passed in is added.
                    Spacer(Modifier.height(36.dp))

                    Spacer(Modifier.height(56.dp))
                }
            }

            // Because it is declared inside the visible content, this back handler is registered
            // only while the mask is shown, and back closes the mask instead of passing the event
            // on.
            BackHandler {
                quickDropMaskOpenState.value = false
            }
        }
    }
}

/**
 * In click mode it shows the fixed menu title and a description. Otherwise it shows the string
 * whose resource id is held in quickDropTitle. When that id equals R.string.str_null, no lookup is
 * made and the text is empty.
 */
@Composable
private fun BeeDropTitle(
    clickMode: MutableState<Boolean>,
    quickDropTitle: MutableState<Int>,
) {
    Column {
        Text(
            text = if (clickMode.value) {
                stringResource(R.string.upload_menu_title)
            } else {
                if (quickDropTitle.value != R.string.str_null) {
                    stringResource(quickDropTitle.value)
                } else {
                    ""
                }
            },
            modifier = Modifier
                .padding(start = 24.dp),
            color = Color.Black,
            fontSize = 30.sp,
            fontWeight = FontWeight.W400,
        )

        // The description line exists only in click mode, so the other mode shows a single title
        // line.
        if (clickMode.value) {
            Text(
                text = stringResource(R.string.upload_menu_description),
                modifier = Modifier
                    .padding(start = 24.dp, top = 4.dp),
                color = Color.Black,
                fontSize = 16.sp,
            )
        }
    }
}

/**
 * Renders one round upload button with a label under it. Its colors and labels come from its own
 * press state in click mode and from the shared buttonInfo otherwise. Its scale and layout
 * coordinates are always tied to buttonInfo.
 */
@Composable
private fun BeeDropActionButton(
    modifier: Modifier = Modifier,
    clickMode: MutableState<Boolean>,
    icon: Painter,
    iconDescription: String,
    buttonInfo: BeeDropActionButtonInfo,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .padding(6.dp)
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        // This button's own touch state only picks the background in click mode.
        val isPressed = interactionSource.collectIsPressedAsState()
        val backgroundColor =
            if (isPressed.value) LightMode.C20 else LightMode.C7
        val iconTint = LightMode.C4
        // The scale follows buttonInfo.isPressed, not this button's touch state. It grows to 1.2
        // over 594ms when the flag turns true and shrinks back to 1 the same way.
        val scale =
            animateFloatAsState(
                targetValue = if (buttonInfo.isPressed.value) 1.2f else 1f,
                animationSpec = tween(
                    durationMillis = 594,
                    easing = BeeEasing.DEFAULT_EASING,
                ),
                label = iconDescription
            )

        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .size(56.dp)
                .scale(scale.value)
                .onGloballyPositioned { coordinates ->
                    buttonInfo.coordinates = coordinates
                },
            interactionSource = interactionSource,
            elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
            shape = CircleShape,
            border = BorderStroke(0.dp, Color.Transparent),
            colors = ButtonDefaults.outlinedButtonColors(
                backgroundColor = if (clickMode.value) backgroundColor else buttonInfo.backgroundColor.value,
            ),
        ) {
            Icon(
                painter = icon,
                contentDescription = stringResource(R.string.str_null),
                modifier = Modifier.size(32.dp),
                tint = if (clickMode.value) iconTint else buttonInfo.iconColor.value,
            )
        }

        Text(
            text = iconDescription,
            modifier = Modifier
                .padding(top = 8.dp)
                .align(Alignment.CenterHorizontally)
                .alpha(if (clickMode.value) 1f else 0f),
            color = Color.Black,
            fontSize = 12.sp,
        )
    }
}

/**
 * Extends AnimatedVisibilityScope, so it can only be called inside the AnimatedVisibility content
 * above. It scales the button from 0.3, fades it in and slides it from the given pixel offset, all
 * over the same 429ms. Only the slide uses BeeEasing.DEFAULT_EASING.
 */
private fun AnimatedVisibilityScope.createBeeDropActionButtonAnimatableModifier(
    animationOffsetXPx: Int,
    animationOffsetYPx: Int,
) = Modifier.animateEnterExit(
    enter = scaleIn(
        initialScale = 0.3f,
        animationSpec = tween(429),
    ).plus(
        fadeIn(
            tween(429),
        )
    ).plus(
        slideIn(
            tween(429, easing = BeeEasing.DEFAULT_EASING)
        ) {
            IntOffset(animationOffsetXPx, animationOffsetYPx)
        }
    ),
    exit = ExitTransition.None,
)

/**
 * Only clears the open state passed in; the mask then fades out through the AnimatedVisibility
 * above.
 */
@Composable
private fun BeeDropCloseButton(
    quickDropMaskOpenState: MutableState<Boolean>,
) {
    OutlinedButton(
        onClick = {
            quickDropMaskOpenState.value = false
        },
        modifier = Modifier.size(78.dp),
        shape = CircleShape,
        border = BorderStroke(3.dp, LightMode.C14),
    ) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.str_null),
            modifier = Modifier.size(46.dp),
            tint = LightMode.C1,
        )
    }
}
