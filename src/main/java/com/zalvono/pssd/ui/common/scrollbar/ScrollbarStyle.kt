package com.zalvono.pssd.ui.common.scrollbar

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class ScrollbarStyle(
  /**
   * The minimal height, in Density-independent Pixels (dp).
   */
  val minimalHeight: Dp,
  /**
   * The thickness, in Density-independent Pixels (dp).
   */
  val thickness: Dp,
  /**
   * The duration of hovering state, in milliseconds.
   */
  val hoverDurationMillis: Int
)

object ScrollbarStyleDefaults {
  fun scrollbarStyle(
    minimalHeight: Dp = 16.dp,
    thickness: Dp = 8.dp,
    hoverDurationMillis: Int = 300
  ): ScrollbarStyle {
    return ScrollbarStyle(
      minimalHeight = minimalHeight,
      thickness = thickness,
      hoverDurationMillis = hoverDurationMillis
    )
  }
}

/**
 * Static local: providing a new style recomposes the whole subtree; without a provider the
 * defaults apply (16 dp, 8 dp, 300 ms).
 */
val LocalScrollbarStyle: ProvidableCompositionLocal<ScrollbarStyle> =
  staticCompositionLocalOf { ScrollbarStyleDefaults.scrollbarStyle() }
