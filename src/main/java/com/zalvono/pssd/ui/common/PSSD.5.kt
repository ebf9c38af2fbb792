package com.zalvono.pssd.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode


/**
 * Draws a track of the given width with a filled part sized as a share of it; with width 200.dp
 * and progress 25 the fill is 50.dp.
 */
@Composable
fun CustomProgressBar(
  modifier: Modifier,
  width: Dp,
  color: Color,
  foregroundColor: Brush,
  progress: Int
) {
  Box(
    modifier = modifier
      .background(color = color)
      .width(width = width)
  ) {
    // progress is a percentage (0..100) of the bar width
    Box(
      modifier = modifier
        .background(brush = foregroundColor)
        .fillMaxWidth(fraction = (progress / 100f))
    )
  }
}

@Composable
@Suppress("knowledge/use-dark-theme-tokens")
fun DividerBlock(
  modifier: Modifier = Modifier,
  text: String,
) {
  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Spacer(modifier = Modifier.height(16.dp))
    Text(
      text = text,
      modifier = Modifier.wrapContentHeight(),
      color = LightMode.C20,
      style = BeeFont.LF9
    )
    Spacer(modifier = Modifier.height(4.dp))
  }
}

@Composable
@Suppress("knowledge/use-dark-theme-tokens")
fun SplitSection() {
  // Fixed 48.dp band: two 18.dp strips with 12.dp of tinted gap between them.
  Column(
    modifier = Modifier
      .height(48.dp)
      .fillMaxWidth()
      .background(color = LightMode.C11.copy(alpha = 0.5f)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // Corner radius equals the strip height, so the bottom edge is fully rounded.
    Box(
      modifier = Modifier
        .height(18.dp)
        .fillMaxWidth()
        .clip(
          shape = RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 0.dp,
            bottomEnd = 18.dp,
            bottomStart = 18.dp
          )
        )
        .background(LightMode.C18)
    ) {

    }
    // Takes the leftover height so the second strip sits at the bottom of the band.
    Spacer(modifier = Modifier.weight(1f))
    Box(
      modifier = Modifier
        .height(18.dp)
        .fillMaxWidth()
        .clip(
          shape = RoundedCornerShape(
            topStart = 18.dp,
            topEnd = 18.dp,
            bottomEnd = 0.dp,
            bottomStart = 0.dp
          )
        )
        .background(LightMode.C18)
    ) {

    }
  }
}
