/*
 * Keeps the Compose content lambdas for this wizard screen as fields of one object, so each is
 * created once and the same instance is handed to every caller. They render a row text, a next
 * icon, an OK label and pager pages, using the shared light-mode colours.
 */
package com.zalvono.pssd.ui.wizard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.google.accompanist.pager.PagerScope
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

internal object ComposableSingletonsWizard2Activity {
  // Content lambdas shared by the Wizard2Activity screen.

  @JvmField internal val lambda1: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(id = R.string.welcome_scan_qrcode),
          color = LightMode.C4,
          style = BeeFont.LF7
      )
  }

  /**
   * Page indices outside 0..2 render nothing, so any page after the third comes out blank.
   */
  @JvmField internal val lambda2: @Composable PagerScope.(Int) -> Unit = { page ->
      // Only the first three pages have content.
      if (page in 0 until 3) {
        ContentInPager(page)
      }
  }

  @JvmField internal val lambda3: @Composable () -> Unit = {
      Icon(
          painter = painterResource(id = R.drawable.bt_next),
          contentDescription = stringResource(id = R.string.str_null),
          tint = LightMode.C4
      )
  }

  @JvmField internal val lambda4: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(id = R.string.common_ok))
  }
}
