/*
 * Holds two composable lambdas that show the analytics settings screen with sample data. The
 * Function2 lambda calls DemoBoard and passes it the Function3 lambda. That lambda builds a
 * SettingsUiState from literal values and draws SettingAnalyticsScreen, passing null for its other
 * two slots. Both are vals of a Kotlin object, so each is created once, on first access.
 */
package com.zalvono.pssd.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zalvono.beedrive.demoboard.DemoBoard
import com.zalvono.beedrive.demoboard.DemoBoardController

internal object `ComposableSingletons$SettingAnalyticsScreenKt` {
  /**
   * The body runs unless the changed bits masked with 81 equal 16 and the composer allows
   * skipping. For example, changed 16 gives 16 and may skip, while 17 gives 17 and always redraws.
   * The controller is never read, and 81 covers none of its bits.
   */
  internal val `lambda$775591302`: Function3<DemoBoardController, Composer, Int, Unit> =
      composableLambdaInstance(
      775591302, false,
      { it: DemoBoardController, composer: Composer, changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(775591302, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingAnalyticsScreenKt.lambda\$775591302.<anonymous> (SettingAnalyticsScreen.kt:42)")
          }
          // The state is fixed: four true flags and two literal text values, so every run draws
          // the same screen.
          SettingAnalyticsScreen(SettingsUiState(
              true,
              true,
              true,
              true,
              "0 KB",
              "250 MB",
          ), null, null, composer, 0, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<DemoBoardController, Composer, Int, Unit>

  /**
   * This uses the same skip rule with mask 11 and target 2. Changed 2 may skip, and changed 3
   * always reaches the DemoBoard call.
   */
  internal val `lambda$_1823097915`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      -1823097915, false,
      { it: Composer, changed: Int ->
        if (((changed and 11) != 2 || !it.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-1823097915, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingAnalyticsScreenKt.lambda\$-1823097915.<anonymous> (SettingAnalyticsScreen.kt:41)")
          }
          DemoBoard(null, null, `ComposableSingletons$SettingAnalyticsScreenKt`.`lambda$775591302`, it, 384, 3)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else it.skipToGroupEnd()
      }) as Function2<Composer, Int, Unit>
}
