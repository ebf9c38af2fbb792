/*
 * Maps fullscreen onto the activity's requested orientation: entering requests user landscape, and
 * exiting returns to unspecified. ScreenState keeps only lambdas, so isLandscape reads the
 * activity on every access. Separately, detectScreenOrientation watches the configuration's actual
 * orientation and passes it to a callback.
 */
package com.zalvono.pssd.ui.common.player

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.zalvono.pssd.util.findActivity
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Orientation of the screen as the activity requests it; fullscreen is landscape.
 */
class ScreenState(
  isLandscape: () -> Boolean,
  private val setLandscape: () -> Unit,
  private val setPortrait: () -> Unit,
) {
  private val readIsLandscape = isLandscape

  /**
   * This reports what was last requested through enterFullscreen or exitFullscreen, not how the
   * device is physically turned.
   */
  val isLandscape: Boolean
    get() = readIsLandscape()

  fun enterFullscreen() = setLandscape()

  fun exitFullscreen() = setPortrait()
}

@Composable
fun rememberScreenState(): ScreenState {
  val context = LocalContext.current
  val activity = context.findActivity()
  return remember {
    ScreenState(
      isLandscape = { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE },
      setLandscape = { activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE },
      setPortrait = { activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED },
    )
  }
}

@Composable
private fun isOrientationLandscape(): Boolean {
  val configuration = LocalConfiguration.current
  return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

@Composable
fun detectScreenOrientation(onScreenOrientationChanged: (isLandscape: Boolean) -> Unit) {
  val orientationIsLandscape = isOrientationLandscape()

  // Keyed on the boolean, so the effect restarts whenever the configuration's orientation flips,
  // and the callback gets the new value once per restart, including on first composition.
  LaunchedEffect(orientationIsLandscape) {
    snapshotFlow { orientationIsLandscape }
      .distinctUntilChanged()
      .collect { onScreenOrientationChanged(it) }
  }
}
