package com.zalvono.pssd.ui.photos

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

// The bar that lets the user pick a time unit (year, month or day)
// and the selectable item inside it.
@Composable
private fun TimeUnitBar(
    modifier: Modifier = Modifier,
    state: TimeUnitBarState,
    onTimeUnitChanged: (PhotosTimeUnit) -> Unit,
) {
    // The one spring drives both the slide in and the slide out. Its IntOffset visibility
    // threshold types it as an offset animation, which both slide transitions need.
    val vibrationThreshold = spring(stiffness = Spring.StiffnessHigh, visibilityThreshold = IntOffset.VisibilityThreshold)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // An offset of the full height slides the bar up from just below its box and back down out
        // of it.
        AnimatedVisibility(
            visible = state.isVisible(),
            enter = slideInVertically(animationSpec = vibrationThreshold, initialOffsetY = { it }),
            exit = slideOutVertically(animationSpec = vibrationThreshold, targetOffsetY = { it }),
        ) {
            // Shadow clips to its shape by default, so the rectangular background is still drawn
            // with 18dp round corners. The height is read before the padding, so it includes the
            // 4dp on each side.
            Row(
                modifier = Modifier
                    .shadow(elevation = 1.dp, shape = RoundedCornerShape(18.dp))
                    .background(LightMode.c14)
                    // Remember the measured height of the bar in its state
                    .onGloballyPositioned { state.height = it.size.height }
                    .padding(4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                TimeUnitItem(
                    label = stringResource(R.string.years),
                    selected = state.timeUnit == PhotosTimeUnit.Year,
                ) {
                    // Fires even when this unit is already selected, so the handler must tolerate
                    // repeats.
                    onTimeUnitChanged(PhotosTimeUnit.Year)
                }
                TimeUnitItem(
                    label = stringResource(R.string.months),
                    selected = state.timeUnit == PhotosTimeUnit.Month,
                ) {
                    onTimeUnitChanged(PhotosTimeUnit.Month)
                }
                TimeUnitItem(
                    label = stringResource(R.string.days),
                    selected = state.timeUnit == PhotosTimeUnit.Day,
                ) {
                    onTimeUnitChanged(PhotosTimeUnit.Day)
                }
            }
        }
    }
}

@Composable
private fun TimeUnitItem(label: String, selected: Boolean, onClick: () -> Unit) {
    val backgroundColor = if (selected) LightMode.c13 else Color.Transparent
    val textColor = if (selected) LightMode.c1 else LightMode.c2
    val shape = RoundedCornerShape(15.dp)
    // The clip comes before clickable so the ripple keeps the rounded shape. The padding comes
    // after it, so the whole padded area takes taps.
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 72.dp)
            .background(backgroundColor, shape)
            .clip(shape)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = textColor,
            style = BeeFont.LF5,
        )
    }
}
