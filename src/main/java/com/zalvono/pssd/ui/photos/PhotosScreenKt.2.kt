package com.zalvono.pssd.ui.photos

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R

// Dark-to-transparent gradient drawn over the top of a video thumbnail.
@Composable
private fun VideoMask(modifier: Modifier = Modifier.height(60.dp)) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.3f),
                        Color.Transparent,
                    ),
                ),
            ),
    ) {
    }
}

@Composable
private fun BoxScope.VideoIcon(modifier: Modifier = Modifier.size(34.dp).padding(8.dp)) {
    Image(
        painter = painterResource(R.drawable.ic_indicatior_video_s),
        contentDescription = null,
        modifier = modifier.align(AbsoluteAlignment.TopRight),
    )
}

@Composable
private fun SelectedMask() {
    val color = Color.Black.copy(alpha = 0.5f)
    // remember is keyed on nothing, so the painter is built once; that holds only while the color
    // stays constant.
    val painter = remember { ColorPainter(color) }
    Image(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
private fun SelectIcon(
    modifier: Modifier = Modifier,
    isAllSelected: Boolean = false,
    selected: Boolean,
) {
    // A checked item always shows the "on" icon; the select-all state only changes which unchecked
    // icon appears.
    val imageRes = when {
        selected -> R.drawable.ic_check_on
        isAllSelected -> R.drawable.ic_check_all_off
        else -> R.drawable.ic_check_off
    }
    // The 8dp padding comes after size, so the 40dp tap box holds a 24dp icon (40 − 2×8).
    val modifier = modifier.size(40.dp).padding(8.dp)
    Image(
        painter = painterResource(imageRes),
        contentDescription = null,
        modifier = modifier,
    )
}
