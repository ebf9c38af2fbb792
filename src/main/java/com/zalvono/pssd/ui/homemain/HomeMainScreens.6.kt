package com.zalvono.pssd.ui.homemain

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.RoundedCircularProgress
import com.zalvono.pssd.util.StringUtil

// Body of the backup process card: a row with a title, a status line,
// the item count and a circular progress ring with its percentage.
@Composable
private fun backupProcessCardContent(
    curProgress: Float,
    totalCount: Int,
    viewModel: HomeMainViewModel
) {
    Row(
        modifier = Modifier
            .background(color = LightMode.C20)
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The weight gives the text column all the width left over after the fixed 90.dp ring.
        Column(
            modifier = Modifier
                .weight(1f)
                .wrapContentHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(id = R.string.photo_backup),
                modifier = Modifier
                    .wrapContentHeight(),
                color = LightMode.C4,
                style = BeeFont.AF1
            )
            // The 56.dp minimum height holds the card steady whether the status wraps to one line
            // or two.
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .wrapContentHeight()
                    .heightIn(min = 56.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_status_good),
                    contentDescription = stringResource(id = R.string.str_null),
                    Modifier
                        .padding(top = 4.dp, end = 4.dp)
                )
                // The weight keeps the icon in place and makes a long status wrap beside it, cut
                // off after two lines.
                Text(
                    text = stringResource(id = viewModel.backupCardStatus.value.display),
                    modifier = Modifier
                        .weight(1f),
                    color = LightMode.C4,
                    style = BeeFont.LF6,
                    maxLines = 2
                )
            }
            Text(
                text = stringResource(
                    id = R.string.num_of_items_left,
                    totalCount
                ),
                modifier = Modifier
                    .wrapContentHeight(),
                color = LightMode.C4.copy(alpha = 0.8f),
                style = BeeFont.LF8
            )
        }

        // This animates the change between progress updates instead of jumping, using the standard
        // progress indicator timing. The ring and the text below read this one value, so they
        // always stay in step.
        var processPct = animateFloatAsState(
            targetValue = curProgress,
            animationSpec = ProgressIndicatorDefaults.progressAnimationSpec
        ).value

        // A NaN target makes the animated value NaN as well. It is reset to 0 so the ring and the
        // percentage text both show an empty state instead of receiving NaN.
        if (processPct.isNaN()) {
            processPct = 0f
        }
        // The box matches the ring's 90.dp size so the percentage centres inside it. The box is
        // centred vertically even though the row aligns its children to the top.
        Box(
            modifier = Modifier
                .size(size = 90.dp)
                .background(color = Color.Transparent)
                .align(Alignment.CenterVertically),
            contentAlignment = Alignment.TopStart
        ) {
            RoundedCircularProgress(
                progress = processPct,
                widthSize = 4.dp,
                colorStart = colorResource(id = R.color.backup_circle_start),
                colorEnd = colorResource(id = R.color.backup_circle_end),
                colorBkg = colorResource(id = R.color.backup_circle_bg_main),
                modifier = Modifier
                    .size(size = 90.dp)
                    .align(alignment = Alignment.Center)
            )

            Text(
                text = StringUtil.convertProgressToPercentage(
                    progress = processPct
                ),
                modifier = Modifier
                    .align(alignment = Alignment.Center),
                color = LightMode.C4,
                style = BeeFont.AF2
            )
        }
    }
}
