/*
 * Holds two composable lambdas as shared values, so the file info screen reuses the same instances
 * instead of building new ones on each composition: one draws the info title text, the other the
 * close icon.
 */
package com.zalvono.pssd.ui.info

import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

object `ComposableSingletons$FileInfoScreenKt` {
  internal val `lambda$1804161742`: @Composable () -> Unit = @Composable {
      Text(text = stringResource(R.string.file_action_info), color = LightMode.C1, style = BeeFont.LF3)
  }

  internal val `lambda$1368620784`: @Composable () -> Unit = @Composable {
      // The tint draws the close drawable in black whatever its own colours, and the content
      // description is read from the str_null resource.
      Image(painter = painterResource(R.drawable.bt_close), contentDescription = stringResource(R.string.str_null), colorFilter = ColorFilter.tint(Color.Black))
  }
}
