package com.zalvono.pssd.ui.homemain

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.extension.drawColoredShadow
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.TriangleShape
import com.zalvono.pssd.ui.theme.NoRippleInteractionSource

@Composable
fun UploadProgressPopupTip(state: MutableTransitionState<Boolean>, onClick: () -> Unit) {
    // The caller drives visibility through the state's target. Fade and expand run together for
    // 200ms. No exit is given, so hiding uses the library default.
    AnimatedVisibility(
        visibleState = state,
        enter = fadeIn(animationSpec = tween(200)) + expandVertically(animationSpec = tween(200))
    ) {
        UploadProgressPopupContent(onClick)
    }
}

@Composable
private fun AnimatedVisibilityScope.UploadProgressPopupContent(onClick: () -> Unit) {
    // The bubble is never wider than 282dp and keeps 8dp clear of the end edge.
    Column(
        modifier = Modifier
            .padding(end = 8.dp)
            .widthIn(min = 0.dp, max = 282.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This small triangle is the bubble's pointer. It uses the same CC2 fill as the bubble so
        // the two read as one shape. It sits at the end edge, shifted 51dp inward, and is placed
        // above the bubble because the column stacks from the top.
        Spacer(
            modifier = Modifier
                .align(Alignment.End)
                .offset(x = -51.dp)
                .size(width = 10.dp, height = 5.dp)
                .clip(TriangleShape())
                .background(LightMode.CC2)
        )
        // The shadow is drawn before the clip, so the rounded clip does not cut it off. The clip
        // comes before the background, so the fill gets the 8dp corners.
        Column(
            modifier = Modifier
                .drawColoredShadow(
                    alpha = 0.2f,
                    shadowRadius = 8.dp,
                    offsetX = 1.dp,
                    offsetY = 4.dp,
                    spread = 3.dp
                )
                .clip(RoundedCornerShape(8.dp))
                .background(LightMode.CC2),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            UploadProgressPopupTexts(onClick)
        }
    }
}

/**
 * The ColumnScope receiver is what allows align(Alignment.End) on the second text.
 */
@Composable
private fun ColumnScope.UploadProgressPopupTexts(onClick: () -> Unit) {
    Text(
        text = stringResource(id = R.string.hint_upload_queue),
        modifier = Modifier.padding(
            start = 16.dp,
            top = 16.dp,
            end = 16.dp,
            bottom = 24.dp
        ),
        color = LightMode.C1,
        style = BeeFont.LF8
    )
    // Padding is applied before clickable, so only the text itself responds to taps, not its 16dp
    // margin. This text is the popup's only tap target for onClick.
    Text(
        text = stringResource(id = R.string.got_it),
        modifier = Modifier
            .align(Alignment.End)
            .padding(
                start = 0.dp,
                top = 0.dp,
                end = 16.dp,
                bottom = 16.dp
            )
            .clickable(onClick = onClick),
        color = LightMode.C20,
        style = BeeFont.LF7
    )
}

@Composable
fun TurnOffBatteryOptimizeDialog(homeMainViewModel: HomeMainViewModel) {
    // Dismissing from outside the dialog and pressing Cancel both pass false. Only the confirm
    // button passes true.
    AlertDialog(
        onDismissRequest = {
            homeMainViewModel.dismissBatteryOptimizeDialog(false)
        },
        confirmButton = {
            Button(
                onClick = {
                    homeMainViewModel.dismissBatteryOptimizeDialog(true)
                },
                colors = ButtonDefaults.buttonColors(backgroundColor = Color.Transparent),
                elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                interactionSource = NoRippleInteractionSource()
            ) {
                Text(text = stringResource(id = R.string.got_it))
            }
        },
        dismissButton = {
            Button(
                onClick = {
                    homeMainViewModel.dismissBatteryOptimizeDialog(false)
                },
                colors = ButtonDefaults.buttonColors(backgroundColor = Color.Transparent),
                elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                interactionSource = NoRippleInteractionSource()
            ) {
                Text(text = stringResource(id = R.string.cancel))
            }
        },
        title = {
            Text(text = stringResource(id = R.string.prompt_uploading_in_background_title))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(text = stringResource(id = R.string.prompt_uploading_in_background_step_1))
                Text(text = stringResource(id = R.string.prompt_uploading_in_background_step_2))
                Text(text = stringResource(id = R.string.prompt_uploading_in_background_step_3))
            }
        }
    )
}
