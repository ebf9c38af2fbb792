/*
 * Provides one Compose row lambda that shows the setup-later text in colour C1 with the LF7 style.
 */
package com.zalvono.pssd.ui.wizard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

/**
 * Because this is an object, its lambda is created on first access and then shared by every
 * caller.
 */
internal object ComposableSingletonsWizardBackupActivity {
  // Content lambdas shared by the WizardBackupActivity screen.

  @JvmField internal val lambda1: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(id = R.string.setup_later),
          color = LightMode.C1,
          style = BeeFont.LF7
      )
  }
}
