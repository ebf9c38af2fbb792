/*
 * Keeps the composable lambdas used by the main settings screen and its demo. The Function2 keyed
 * -1912579064 hands DemoBoard a lambda that renders SettingsScreen from a literal SettingsUiState,
 * wiring each callback to the controller's record method with a fixed label. Another Function2
 * builds a full-width 56.dp Box by hand and centers the settings title in it. The rest are
 * RowScope or LazyItemScope lambdas that draw the unpair label, section subtitles through
 * SettingsSubtitleItem, and DividerLine separators indented by 16.dp. All are vals of one Kotlin
 * object, so each is built once and the same instance is returned on every read.
 */
package com.zalvono.pssd.ui.settings

import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.rememberBoxMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.modifierMaterializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding

import com.zalvono.beedrive.demoboard.DemoBoard
import com.zalvono.beedrive.demoboard.DemoBoardController
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine

internal object `ComposableSingletons$SettingsScreenKt` {
  /**
   * This is the only lambda here that reads its controller, because the callbacks it builds call
   * record on it. For that reason it adds a first-parameter check before deciding whether to skip.
   */
  internal val `lambda$_1740806903`: Function3<DemoBoardController, Composer, Int, Unit> =
      composableLambdaInstance(
      -1740806903, false,
      { it: DemoBoardController, composer: Composer,
        changed: Int ->
        var changed: Int = changed
        // Bits 2, 4 and 8 all clear means the caller did not say whether the controller changed.
        // In that case composer.changed(it) compares it with the value stored from the last run,
        // and the result is folded in as 4 (changed) or 2 (same).
        if ((changed and 14) == 0) {
          changed = changed or if ((composer.changed(it))) 4 else 2
        }
        // Mask 91 now includes the controller bits. Say changed arrives as 16: if the controller
        // is the same it becomes 18, and 18 and 91 is 18, so the lambda may skip. If the
        // controller differs it becomes 20, and 20 and 91 is 16, so the screen is redrawn with
        // callbacks bound to the new controller.
        if (((changed and 91) != 18 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-1740806903, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-1740806903.<anonymous> (SettingsScreen.kt:51)")
          }
          // The screen receives fixed sample state, so only the callbacks connect it to the
          // controller.
          SettingsScreen(SettingsUiState(
              true,
              true,
              true,
              true,
              "0 KB",
              "250 MB",
          ),
              null,
              {
            // Each callback passes a fixed label to record on the controller. A tap on the
            // matching item therefore reaches the controller under that name, and nothing else
            // happens here.
            it.record("onUnpairClick")
          },
              {
            it.record("onPhotosDisplayClick")
          }, {
            it.record("onCacheManagementClick")
          },
              {
            it.record("onAnalyticsClick")
          }, {
            it.record("onAboutClick")
          }, {
            it.record("onHelpClick")
          },
              null, null,
          {
            // The two null arguments just before this callback leave those slots empty, so only
            // the labelled callbacks reach the controller.
            it.record("onPrivacyClick")
          },
              {
            it.record("onBetaProgramClick")
          }, {
            // Labels must stay distinct per callback, or the controller could not tell which item
            // was used.
            it.record("onVersionClick")
          }, {
            it.record("onLogClick")
          },
              composer,
          0, 0, 770)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<DemoBoardController, Composer, Int, Unit>

  /**
   * This is the entry lambda. It reads nothing but the composer, so with mask 11 and target 2 it
   * skips only when changed is 2 and the composer allows skipping.
   */
  internal val `lambda$_1912579064`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      -1912579064, false,
      { it: Composer, changed: Int ->
        if (((changed and 11) != 2 || !it.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-1912579064, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-1912579064.<anonymous> (SettingsScreen.kt:50)")
          }
          // DemoBoard receives the controller-aware lambda above as its third argument, with both
          // leading slots null.
          DemoBoard(null, null, `ComposableSingletons$SettingsScreenKt`.`lambda$_1740806903`, it, 384, 3)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else it.skipToGroupEnd()
      }) as Function2<Composer, Int, Unit>

  /**
   * Draws a title bar without calling Box. It writes out the same group, node and updater steps
   * inline, so every start call must be matched by its end call in reverse order.
   */
  internal val `lambda$536909427`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      536909427, false,
      { composer: Composer, changed: Int ->
        if (((changed and 11) != 2 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(536909427, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$536909427.<anonymous> (SettingsScreen.kt:80)")
          }
          // Box layout written out: measure policy, layout node and centered title text.
          val modifier = Modifier.fillMaxWidth().height(56.dp)
          // This outer replaceable group is closed by the last endReplaceableGroup, after the node
          // has ended.
          composer.startReplaceableGroup(733328855)
          // Records this group's source information in the composer for inspection tools, and the
          // marker pair further down does the same for the title.
          sourceInformation(composer, "CC(Box)P(2,1,3)71@3309L67,72@3381L130:Box.kt#2w3rfo")
          // The policy places children at the top start and does not pass minimum constraints
          // down. The title still ends up centered, because it carries its own Alignment.Center
          // modifier.
          val policy = rememberBoxMeasurePolicy(Alignment.TopStart, false, composer, 0)
          // This inner group wraps the layout node and is closed just after endNode.
          composer.startReplaceableGroup(-1323940314)
          sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
          // The key hash and composition locals are read before the node is created, so they
          // describe this position in the composition and can be written onto the node below.
          val currentCompositeKeyHash = composer.compoundKeyHash
          val currentCompositionLocalMap = composer.currentCompositionLocalMap
          val constructor = ComposeUiNode.Constructor
          // Turns the fillMaxWidth and 56.dp height modifier into a function that applies it to
          // the node once the node exists.
          val function = modifierMaterializerOf(modifier)
          // Layout nodes can only be emitted through an Applier. Any other applier fails here
          // rather than producing a broken tree.
          if (composer.applier !is Applier<*>) {
            invalidApplier()
          }
          // On the first composition the composer is inserting, so a new ComposeUiNode is built
          // from the constructor. On later runs the existing node is reused in place.
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(constructor)
          } else {
            composer.useNode()
          }
          // The measure policy and resolved composition locals are set through the updater. The
          // updater only writes to the node when a value differs from the one it already holds.
          val updater = Updater<ComposeUiNode>(composer)
          updater.set(policy, ComposeUiNode.SetMeasurePolicy)
          updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
          val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
          // The key hash is applied when the node is new, or when the remembered hash differs. For
          // example, a recomposition at the same position finds the same hash and skips both the
          // update and the apply.
          if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
            composer.updateRememberedValue(currentCompositeKeyHash)
            composer.apply(currentCompositeKeyHash, setCompositeKeyHash)
          }
          // Applies the materialized modifier to the node after its policy and locals are set.
          function(SkippableUpdater<ComposeUiNode>(composer), composer, 0)
          // This group holds the box content and is closed right after the source marker ends.
          composer.startReplaceableGroup(2058660585)
          sourceInformationMarkerStart(composer, -1253629263, "C73@3426L9:Box.kt#2w3rfo")
          // This is the Material (not Material3) Text. It is centered inside the 56.dp box by
          // aligning the BoxScope modifier, and it uses color LightMode.C1 and font BeeFont.LF3.
          Text(stringResource(R.string.settings, composer, 6),
              BoxScopeInstance.align(Modifier, Alignment.Center),
              LightMode.C1, 0L, null, null, null, 0L, null, null, 0L, 0, false,
              0, 0, null,
              BeeFont.LF3, composer, 384,
              1572864, 65528)
          sourceInformationMarkerEnd(composer)
          // Closes the content group, then the node, then the inner and outer groups. This is the
          // reverse of the order they were opened, and changing it would leave the composer's
          // group stack out of line.
          composer.endReplaceableGroup()
          composer.endNode()
          composer.endReplaceableGroup()
          composer.endReplaceableGroup()
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function2<Composer, Int, Unit>

  /**
   * This is one of several identical divider lambdas. Each has its own key, so a separate instance
   * exists per use, even though they all draw the same line.
   */
  internal val `lambda$92733062`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      92733062, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(92733062, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$92733062.<anonymous> (SettingsScreen.kt:225)")
          }
          // The divider is indented 16.dp from the start edge and takes no item data, so the
          // LazyItemScope is unused.
          DividerLine(
          Modifier.padding(start = 16.dp), composer, 6, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Row content for the unpair action, drawn in color LightMode.C1 with font BeeFont.LF7. The
   * RowScope is not read.
   */
  internal val `lambda$_12163727`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -12163727, false,
      { it: RowScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-12163727, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-12163727.<anonymous> (SettingsScreen.kt:248)")
          }
          // Material Text with the unpair string. The style slots left at 0 or null keep their
          // defaults.
          Text(stringResource(R.string.unpair, composer, 6),
              null, LightMode.C1, 0L, null, null, null, 0L, null, null, 0L, 0, false,
              0, 0, null,
              BeeFont.LF7,
              composer, 384, 1572864,
          65530)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Section subtitle lambda that passes the photos_display string to SettingsSubtitleItem. Nothing
   * from the lazy item scope is used.
   */
  internal val `lambda$_1409634343`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -1409634343, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-1409634343, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-1409634343.<anonymous> (SettingsScreen.kt:258)")
          }
          SettingsSubtitleItem(stringResource(R.string.photos_display, composer, 6),
          composer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Another standalone 16.dp-indented divider. It has the same body as the others, but its key is
   * distinct.
   */
  internal val `lambda$_1376259311`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -1376259311, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-1376259311, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-1376259311.<anonymous> (SettingsScreen.kt:265)")
          }
          DividerLine(
          Modifier.padding(start = 16.dp), composer, 6, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Subtitle for the storage section, resolved from R.string.storage on each run.
   */
  internal val `lambda$_433311107`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -433311107, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-433311107, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-433311107.<anonymous> (SettingsScreen.kt:269)")
          }
          SettingsSubtitleItem(stringResource(R.string.storage, composer, 6),
          composer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Divider following the storage subtitle, with the same padding and skip rule as the other
   * dividers.
   */
  internal val `lambda$1575323573`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      1575323573, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(1575323573, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$1575323573.<anonymous> (SettingsScreen.kt:276)")
          }
          DividerLine(
          Modifier.padding(start = 16.dp), composer, 6, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Subtitle for the analytics section, taken from R.string.analytics_setting.
   */
  internal val `lambda$_962194886`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -962194886, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-962194886, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-962194886.<anonymous> (SettingsScreen.kt:283)")
          }
          SettingsSubtitleItem(stringResource(
              R.string.analytics_setting, composer, 6),
          composer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Divider lambda. Mask 81 with target 16 lets it skip whenever the composer allows it, because
   * it reads no parameter.
   */
  internal val `lambda$895416690`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      895416690, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(895416690, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$895416690.<anonymous> (SettingsScreen.kt:291)")
          }
          DividerLine(
          Modifier.padding(start = 16.dp), composer, 6, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Subtitle for the about section, taken from R.string.str_about.
   */
  internal val `lambda$2138093925`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      2138093925, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(2138093925, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$2138093925.<anonymous> (SettingsScreen.kt:295)")
          }
          SettingsSubtitleItem(stringResource(
              R.string.str_about, composer, 6),
          composer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Divider lambda, identical in output to the others.
   */
  internal val `lambda$_1734298467`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -1734298467, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-1734298467, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-1734298467.<anonymous> (SettingsScreen.kt:303)")
          }
          DividerLine(
          Modifier.padding(start = 16.dp), composer, 6, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Divider lambda. Since it captures nothing, the single instance can be reused across
   * compositions.
   */
  internal val `lambda$_237235372`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -237235372, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-237235372, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-237235372.<anonymous> (SettingsScreen.kt:308)")
          }
          DividerLine(
          Modifier.padding(start = 16.dp), composer, 6, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Divider lambda with the same 16.dp start padding.
   */
  internal val `lambda$762297182`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      762297182, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(762297182, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$762297182.<anonymous> (SettingsScreen.kt:318)")
          }
          DividerLine(
          Modifier.padding(start = 16.dp), composer, 6, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Divider lambda, following the same skip and trace pattern as the others.
   */
  internal val `lambda$_689091049`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -689091049, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-689091049, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-689091049.<anonymous> (SettingsScreen.kt:328)")
          }
          DividerLine(
          Modifier.padding(start = 16.dp), composer, 6, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Divider lambda with its own key.
   */
  internal val `lambda$_2107543037`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -2107543037, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(-2107543037, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-2107543037.<anonymous> (SettingsScreen.kt:338)")
          }
          DividerLine(
          Modifier.padding(start = 16.dp), composer, 6, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Last divider lambda in the object, drawn with the same indent as the rest.
   */
  internal val `lambda$1258846055`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      1258846055, false,
      { it: LazyItemScope, composer: Composer,
        changed: Int ->
        if (((changed and 81) != 16 || !composer.skipping)) {
          if (isTraceInProgress()) {
            traceEventStart(1258846055, changed, -1, "com.zalvono.pssd.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$1258846055.<anonymous> (SettingsScreen.kt:350)")
          }
          DividerLine(
          Modifier.padding(start = 16.dp), composer, 6, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else composer.skipToGroupEnd()
      }) as Function3<LazyItemScope, Composer, Int, Unit>
}
