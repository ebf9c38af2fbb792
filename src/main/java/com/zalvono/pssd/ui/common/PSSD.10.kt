package com.zalvono.pssd.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.IconButton
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.ui.LightMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RoundedCircularProgress(
    progress: Float,
    strokeWidth: Float,
    trackColor: Color,
    color1: Color,
    color2: Color,
    modifier: Modifier = Modifier,
    content: @Composable (() -> Unit)? = null
) {
    // The caller's modifier is applied to both the Box and the indicator; a size set by the caller
    // comes first, so it takes precedence over 100.dp.
    Box(modifier = modifier.size(100.dp)) {
        GradientProgressIndicator(
            modifier = modifier,
            progress = progress,
            trackColor = trackColor,
            color1 = color1,
            color2 = color2,
            strokeWidth = strokeWidth
        )
        // Drawn after the indicator, so content sits on top of the ring.
        content?.invoke()
    }
}


@OptIn(ExperimentalMaterialApi::class)
fun openModalBottomSheet(coroutineScope: CoroutineScope, sheetState: ModalBottomSheetState) {
    // show() suspends until the animation ends, so it runs in the scope and this returns at once.
    coroutineScope.launch {
        sheetState.show()
    }
}

@OptIn(ExperimentalMaterialApi::class)
fun closeModalBottomSheet(coroutineScope: CoroutineScope, sheetState: ModalBottomSheetState) {
    coroutineScope.launch {
        sheetState.hide()
    }
}

// The first occurrence of targetString is styled and annotated as "hyper_link" with the url.
fun getHyperLinkAnnotatedString(
    string: String,
    color: Color,
    targetString: String,
    url: String
): AnnotatedString {
    return buildAnnotatedString {
        val spanList = string.split(targetString)
        // split always returns at least one piece, so one piece means targetString does not occur
        // and the whole text gets plain styling.
        if (spanList.size <= 1) {
            withStyle(style = SpanStyle(color = color)) {
                append(string)
            }
        } else {
            withStyle(style = SpanStyle(color = color)) {
                append(spanList[0])
            }
            // The tag "hyper_link" and the url are what a click handler finds with
            // getStringAnnotations; pop() at 90 ends the annotation so it covers only
            // targetString.
            pushStringAnnotation("hyper_link", url)
            withStyle(
                style = SpanStyle(
                    color = LightMode.C20
                )
            ) {
                append(targetString)
            }
            pop()
            for (i in 1 until spanList.size) {
                withStyle(style = SpanStyle(color = color)) {
                    append(spanList[i])
                }
            }
        }

    }
}

@Composable
fun TopIconActionButton(
    iconRes: Int,
    contentDescription: String,
    colorFilter: ColorFilter,
    onClick: () -> Unit
) {
    Box(modifier = Modifier.size(56.dp)) {
        IconButton(onClick = onClick, modifier = Modifier.align(Alignment.Center)) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = contentDescription,
                colorFilter = colorFilter
            )
        }
    }
}

@Composable
fun SystemBarsPaddingSurface(color: Color, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = color
    ) {
        content()
    }
}
