/*
 * Holds composable lambdas kept as single instances: lambda2 wraps lambda1 in a DemoBoard, and
 * lambda1 draws the beta program screen from a fixed state.
 */
package com.zalvono.pssd.ui.betaprogram

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalvono.beedrive.demoboard.DemoBoard
import com.zalvono.beedrive.demoboard.DemoBoardController
import com.zalvono.pssd.R

internal object ComposableSingletonsSettingBetaProgramScreenKt {
    /**
     * Ignores the controller; shows the switch checked with the loading string as progress text.
     */
    val lambda1: @Composable (demoBoardController: DemoBoardController) -> Unit = @Composable { _ ->
        SettingBetaProgramScreen(uiState = BetaUiState(isAutoCheckSwitchChecked = true, progressBarText = stringResource(R.string.loading)))
    }

    val lambda2: @Composable () -> Unit = @Composable { DemoBoard(content = ComposableSingletonsSettingBetaProgramScreenKt.lambda1) }
}
