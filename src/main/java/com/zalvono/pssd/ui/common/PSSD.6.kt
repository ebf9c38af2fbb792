package com.zalvono.pssd.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

@Composable
fun BeeTopBar(
    title: String,
    painter: Painter = painterResource(id = R.drawable.bt_back),
    onBackClick: () -> Unit,
    content: @Composable () -> Unit = {}
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        IconButton(onClick = onBackClick) {
            Image(
                painter = painter,
                contentDescription = stringResource(id = R.string.str_null),
                colorFilter = ColorFilter.tint(color = Color.Black)
            )
        }
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(1f),
            color = LightMode.C1,
            style = BeeFont.LF3
        )
        content()
    }
}

@Composable
fun ProgressUI(
    show: MutableState<Boolean>,
    s: String = stringResource(id = R.string.connecting),
    function: () -> Unit = {}
) {
    if (show.value) {
        val loadingAniRes = "ic_relay.json"
        // Remembered so the asset is not reloaded on every recomposition; the composition is null
        // until loading finishes, and nothing is drawn until then.
        val composition by rememberLottieComposition(LottieCompositionSpec.Asset(loadingAniRes))
        // 20% of the screen width, so a 360dp-wide screen gives a 72dp animation.
        val size = (LocalConfiguration.current.screenWidthDp * 0.2f).dp
        // Back press and outside taps both clear the caller's flag, which removes the dialog on
        // the next recomposition.
        Dialog(
            onDismissRequest = {
                show.value = false
            },
            properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LottieAnimation(
                    composition,
                    modifier = Modifier.size(size),
                    iterations = LottieConstants.IterateForever
                )
                Spacer(modifier = Modifier.size(12.dp))
                Text(
                    text = s,
                    color = LightMode.C4,
                    style = BeeFont.LF6
                )
            }
            BackHandler(false) {
                function()
            }
        }
    }
}

@Composable
fun BoxScope.BeeCardBackgroundImage(
    modifier: Modifier = Modifier,
    type: BeeCardBackGroundCornerType = BeeCardBackGroundCornerType.Round
) {
    // Always anchored to the bottom-end of the enclosing Box; the caller's modifier is applied
    // before the alignment.
    Image(
        painter = painterResource(id = type.resId),
        contentDescription = null,
        modifier = modifier.align(alignment = Alignment.BottomEnd)
    )
}
