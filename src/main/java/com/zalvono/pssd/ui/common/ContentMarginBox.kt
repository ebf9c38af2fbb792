/*
 * Wraps content in a Box padded by the given margins, all zero by default, so callers set only the
 * sides they need.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * [horizontalWidth] pads both sides; [end] adds to the end side.
 */
@Composable
fun ContentMarginBox(
    horizontalWidth: Dp = 0.dp,
    topHeight: Dp = 0.dp,
    end: Dp = 0.dp,
    bottom: Dp = 0.dp,
    content: @Composable BoxScope.() -> Unit
) {
    // For example horizontalWidth 16.dp and end 8.dp give start 16.dp and end 24.dp.
    Box(
        modifier = Modifier.padding(start = horizontalWidth, top = topHeight, end = horizontalWidth + end, bottom = bottom),
        content = content
    )
}
