package com.zalvono.pssd.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

// A clickable radio row with a single title.
@Composable
fun Radio1Block(
    title: String,
    checked: Boolean,
    onClick: () -> Unit,
) {
    // The row is fixed at 48dp and clickable across its full width, so a tap anywhere selects it.
    // Each child overrides the Top alignment to centre vertically.
    Row(
        modifier = Modifier
            .height(48.dp)
            .fillMaxWidth()
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Image(
            painter = painterResource(
                id = if (checked) {
                    R.drawable.bt_choose
                } else {
                    R.drawable.bt_check_all_off
                }
            ),
            contentDescription = stringResource(id = R.string.str_null),
            modifier = Modifier.align(Alignment.CenterVertically)
        )
        Text(
            text = title,
            modifier = Modifier
                .padding(start = 12.dp)
                .fillMaxWidth()
                .align(Alignment.CenterVertically),
            color = LightMode.C2,
            style = BeeFont.LF6
        )
    }
}

// A clickable row with a title, a subtitle of at most two lines and a radio icon on the right.
@Composable
fun RadioTitleSubTitleBlock(
    title: String,
    subTitle: String,
    titleColor: Color = Color.Unspecified,
    subTitleColor: Color = LightMode.C2,
    checked: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .wrapContentHeight()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .wrapContentHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the text column all width left after the 24dp icon and 28dp spacer,
            // so long text wraps instead of pushing the icon off the right edge.
            Column(
                modifier = Modifier
                    .padding(start = 16.dp, top = 12.dp, end = 0.dp, bottom = 4.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // With the default Color.Unspecified, Text takes its color from the style, then
                // from the surrounding content color.
                Text(
                    text = title,
                    color = titleColor,
                    style = BeeFont.LF6
                )
                // The subtitle is capped at two lines and anything beyond is clipped, so the block
                // height stays bounded.
                Text(
                    text = subTitle,
                    color = subTitleColor,
                    maxLines = 2,
                    style = BeeFont.LF8
                )
            }
            // The icon is centred against the text column's height, which grows with a two-line
            // subtitle.
            Image(
                painter = painterResource(
                    id = if (checked) {
                        R.drawable.bt_choose
                    } else {
                        R.drawable.bt_check_all_off
                    }
                ),
                contentDescription = stringResource(id = R.string.str_null),
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.CenterVertically)
            )
            // The trailing gap keeps the icon 28dp in from the end.
            Spacer(
                modifier = Modifier.width(28.dp)
            )
        }
    }
}
