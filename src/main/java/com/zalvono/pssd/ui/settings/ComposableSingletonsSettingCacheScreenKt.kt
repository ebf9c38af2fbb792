/*
 * Provides three composable lambdas for the cache settings screen. The Function2 lambda calls
 * DemoBoard with the first lambda. That first lambda renders SettingCacheScreen from a literal
 * SettingsUiState and passes null for its three other slots. The third lambda draws the
 * clear_cache string in BeeFont.LF7 inside a RowScope. Each is a val of a Kotlin object, so it is
 * created once and the same instance is returned on every read.
 */
package com.zalvono.pssd.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

import com.zalvono.beedrive.demoboard.DemoBoard
import com.zalvono.beedrive.demoboard.DemoBoardController
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont

internal object `ComposableSingletons$SettingCacheScreenKt` {
  /**
   * The controller argument is never read, so the skip test only looks at mask 81. Changed 16 with
   * a skipping composer jumps to the group end, while any value with the 1 bit set, such as 17,
   * recomposes.
   */
  internal val `lambda$_313046535`: Function3<DemoBoardController, Composer, Int, Unit> =
      composableLambdaInstance(
      -313046535, false,
      { it: DemoBoardController, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-313046535, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingCacheScreenKt.lambda\$-313046535.<anonymous> (SettingCacheScreen.kt:76)")
          }
          // The sample state matches the one used for the analytics screen, so both screens show
          // the same literal values.
          SettingCacheScreen(SettingsUiState(
              true,
              true,
              true,
              true,
              "0 KB",
              "250 MB",
          ), null, null, null, composer, 0, 14)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<DemoBoardController, Composer, Int, Unit>

  /**
   * The same skip rule applies with mask 11 and target 2. Changed 3 always reaches the DemoBoard
   * call.
   */
  internal val `lambda$1383231544`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      1383231544, false,
      { it: Composer, changed: Int ->
        if (((changed and 11) != 2 || !it.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(1383231544, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingCacheScreenKt.lambda\$1383231544.<anonymous> (SettingCacheScreen.kt:75)")
          }
          DemoBoard(null, null, `ComposableSingletons$SettingCacheScreenKt`.`lambda$_313046535`, it, 384, 3)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else it.skipToGroupEnd()
      }) as Function2<Composer, Int, Unit>

  /**
   * This is content for a RowScope caller. The scope itself is unused, so the output depends only
   * on the string resource and the font.
   */
  internal val `lambda$388170017`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      388170017, false,
      { it: RowScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(388170017, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingCacheScreenKt.lambda\$388170017.<anonymous> (SettingCacheScreen.kt:227)")
          }
          // The label is looked up from R.string.clear_cache on every run, and all style slots but
          // the font are left at their defaults.
          Text(stringResource(R.string.clear_cache, composer, 6),
              null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false,
              0, 0, null,
              BeeFont.LF7, composer, 0,
          1572864, 65534)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<RowScope, Composer, Int, Unit>
}
