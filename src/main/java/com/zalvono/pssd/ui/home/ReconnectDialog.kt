/*
 * Shows a modal connection-status dialog only while the shared state holds
 * ReconnectDialogState.Shown, and renders nothing for any other state. Its isReconnecting flag
 * picks one of two layouts: while reconnecting, a looping animation and a single cancel button;
 * otherwise an error message with a learn-more link and a row with a quit-labelled button and a
 * retry button. The dialog never writes dialogState itself, so the caller's callbacks must change
 * that state for the dialog to close or switch layouts.
 */
package com.zalvono.pssd.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.theme.NoRippleInteractionSource

/**
 * Recomposes whenever dialogState.value changes, because the state is read directly from the
 * MutableState during composition.
 */
@Composable
fun ReconnectDialog(
    dialogState: MutableState<ReconnectDialogState>,
    clickLearnMore: () -> Unit,
    clickSetting: () -> Unit,
    clickCancel: () -> Unit,
    clickRetry: () -> Unit
) {
    val state = dialogState.value
    // Smart-casting to Shown here is what gives access to isReconnecting below; Dismissed and
    // Suppressed both fall through and draw nothing.
    if (state is ReconnectDialogState.Shown) {
        // Loaded in both layouts and kept only while Shown is active; its value stays null until
        // the asset has been parsed.
        val lottieComposition =
            rememberLottieComposition(LottieCompositionSpec.Asset("ic_reconnecting.json"))
        // Captured once so that every slot lambda below agrees on which layout is being drawn in
        // this composition.
        val isReconnecting = state.isReconnecting
        val modifier = Modifier
            .wrapContentSize()
            .clip(RoundedCornerShape(20.dp))
        // The empty onDismissRequest means back presses and taps outside the dialog do nothing, so
        // only the button and link callbacks can lead to it closing.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                if (isReconnecting) {
                    // The confirm slot holds a button only while reconnecting; in the error layout
                    // this slot is left empty.
                    Button(
                        onClick = clickCancel,
                        modifier = Modifier.wrapContentSize(),
                        interactionSource = NoRippleInteractionSource(),
                        elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color.White)
                    ) {
                        Text(
                            stringResource(R.string.cancel),
                            style = BeeFont.LF9.copy(
                                textDecoration = TextDecoration.Underline
                            ),
                            color = LightMode.C1
                        )
                    }
                }
            },
            modifier = modifier,
            dismissButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The dismiss slot's Row is always composed but stays empty while
                    // reconnecting, so no quit or retry action is offered during that phase.
                    if (!isReconnecting) {
                        Button(
                            onClick = clickSetting,
                            modifier = Modifier.wrapContentSize(),
                            interactionSource = NoRippleInteractionSource(),
                            elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                            colors = ButtonDefaults.buttonColors(backgroundColor = Color.White)
                        ) {
                            Text(
                                stringResource(R.string.quit_app),
                                style = BeeFont.LF9.copy(
                                    textDecoration = TextDecoration.Underline
                                ),
                                color = LightMode.C1
                            )
                        }
                        // The weighted spacer takes up all the free width in the full-width Row,
                        // which pushes the retry button to the far end and leaves the other button
                        // at the start.
                        Spacer(Modifier.weight(1f))
                        // Only this button gets a coloured background (LightMode.C22) and the LF6
                        // text style, which sets it apart from the plain white buttons.
                        Button(
                            onClick = clickRetry,
                            modifier = Modifier.wrapContentSize(),
                            interactionSource = NoRippleInteractionSource(),
                            elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                            colors = ButtonDefaults.buttonColors(backgroundColor = LightMode.C22)
                        ) {
                            Text(
                                stringResource(R.string.retry),
                                style = BeeFont.LF6.copy(
                                    textDecoration = TextDecoration.Underline
                                ),
                                color = LightMode.C1
                            )
                        }
                    }
                }
            },
            title = {
                Icon(painterResource(R.drawable.ic_announce), "")
            },
            text = {
                Column(
                    modifier = Modifier.heightIn(min = 124.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The title and the description both switch their string resource on the same
                    // flag, so the two always describe the same phase.
                    Text(
                        text = stringResource(if (isReconnecting) R.string.reconnecting_title else R.string.connection_error_title),
                        style = BeeFont.LF3,
                        color = LightMode.C1,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )
                    // The bottom padding is 24.dp while reconnecting, leaving room above the
                    // animation, and 16.dp above the learn-more link in the error layout.
                    Text(
                        text = stringResource(if (isReconnecting) R.string.reconnecting_description else R.string.connection_error_description),
                        style = BeeFont.LF6,
                        color = LightMode.C1,
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.CenterHorizontally)
                            .padding(
                                top = 12.dp,
                                bottom = if (isReconnecting) 24.dp else 16.dp
                            ),
                        textAlign = TextAlign.Center
                    )
                    // Inside a Column with a 124.dp minimum height, so the dialog body keeps at
                    // least that height in both layouts.
                    if (isReconnecting) {
                        LottieAnimation(
                            composition = lottieComposition.value,
                            iterations = LottieConstants.IterateForever
                        )
                    } else {
                        // A tap anywhere on this text calls clickLearnMore; it is the only action
                        // shown inside the body area.
                        Text(
                            text = stringResource(R.string.learn_more),
                            style = BeeFont.LF8.copy(textDecoration = TextDecoration.Underline),
                            color = LightMode.C1,
                            modifier = Modifier.clickable { clickLearnMore() }
                        )
                    }
                }
            },
            containerColor = Color.White
        )
    }
}
