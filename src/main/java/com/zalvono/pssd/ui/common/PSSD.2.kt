package com.zalvono.pssd.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

/**
 * Title with a subtitle below it, at least 68dp high; dimmed when disabled.
 */
@Composable
fun TitleSubTitleBlock(
    title: String,
    subTitle: String,
    titleColor: Color = LightMode.C1,
    subTitleColor: Color = LightMode.C2,
    padding: PaddingValues = PaddingValues(vertical = 12.dp),
    enabled: Boolean = true,
    clickable: Boolean = true,
    onClick: () -> Unit = {},
) {
    // Taps are handled only when both enabled and clickable are true, so a block can stay fully
    // visible and still ignore taps. The click area is the whole Box, including the padding and
    // the 68dp minimum height.
    Box(
        modifier = Modifier
            .heightIn(min = 68.dp)
            .clickable(
                enabled = enabled && clickable,
                onClick = { onClick() }
            )
    ) {
        // Alpha applies only to the text column, so a disabled block draws its text at 30%
        // opacity.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxWidth()
                .alpha(if (enabled) 1f else 0.3f)
        ) {
            Text(
                text = title,
                color = titleColor,
                style = BeeFont.LF6,
            )
            Spacer(modifier = Modifier.size(2.dp))
            Text(
                text = subTitle,
                color = subTitleColor,
                style = BeeFont.LF8,
            )
        }
    }
}

/**
 * Title with a subtitle of at most two lines below it; dimmed when disabled.
 */
@Composable
fun TitleSubTitleCustomerBlock(
    title: String,
    subTitle: String,
    titleColor: Color = Color.Unspecified,
    subTitleColor: Color = LightMode.C2,
    padding: PaddingValues = PaddingValues(vertical = 12.dp),
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // This Box has no minimum height, so it grows and shrinks with the text.
    Box(
        modifier = Modifier
            .wrapContentHeight()
            .clickable(
                enabled = enabled,
                onClick = { onClick() }
            )
    ) {
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxWidth()
                .alpha(if (enabled) 1f else 0.3f)
        ) {
            // With the default Color.Unspecified, the text takes its color from the style or the
            // surrounding content color.
            Text(
                text = title,
                color = titleColor,
                style = BeeFont.LF6,
            )
            Spacer(modifier = Modifier.size(2.dp))
            // The subtitle is cut off after two lines with an ellipsis, but the title has no line
            // limit.
            Text(
                text = subTitle,
                color = subTitleColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = BeeFont.LF8,
            )
        }
    }
}
