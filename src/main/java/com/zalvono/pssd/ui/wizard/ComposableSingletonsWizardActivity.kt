/*
 * Stores two Compose content lambdas as fields of one object, so each is built once and reused: a
 * start label meant for a row, and a settings image.
 */
package com.zalvono.pssd.ui.wizard

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

internal object ComposableSingletonsWizardActivity {
  // Content lambdas shared by the WizardActivity screen.

  @JvmField internal val lambda1: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(id = R.string.btn_start),
          color = LightMode.C20,
          style = BeeFont.LF7
      )
  }

  /**
   * The image is drawn at 60% opacity, and its colours are replaced by the C4 tint.
   */
  @JvmField internal val lambda2: @Composable () -> Unit = {
      Image(
          painter = painterResource(id = R.drawable.bt_settings),
          contentDescription = stringResource(id = R.string.str_null),
          alpha = 0.6f,
          colorFilter = ColorFilter.tint(LightMode.C4)
      )
  }
}
