/*
 * Draws the beta program settings screen as a top bar, a subtitle, an item that checks for beta
 * updates, a labelled switch for update notifications, a divider and a statement text. The screen
 * keeps no state of its own: it reads the switch position from BetaUiState and passes every user
 * action to the caller's lambdas. The preview builds a sample BetaUiState and shows the screen in
 * light and dark modes.
 */
package com.zalvono.pssd.ui.betaprogram

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.common.BeeTopBar
import com.zalvono.pssd.ui.common.SystemBarsPaddingSurface
import com.zalvono.pssd.ui.settings.SettingsItem
import com.zalvono.pssd.ui.settings.SettingsSubtitleItem
import com.zalvono.pssd.ui.theme.CustomSystemBarsStyleTheme
import com.zalvono.pssd.ui.theme.SwitchTheme

/**
 * Each callback defaults to a no-op, so the preview can pass only uiState.
 */
@Composable
fun SettingBetaProgramScreen(
    uiState: BetaUiState,
    onBackClick: () -> Unit = {},
    onAutoCheckChanged: () -> Unit = {},
    onCheckUpdatesClick: () -> Unit = {}
) {
    SystemBarsPaddingSurface(color = LightMode.C18) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BeeTopBar(title = stringResource(id = R.string.str_beta_program), onBackClick = onBackClick)

            SettingsSubtitleItem(text = stringResource(id = R.string.str_beta_program))

            SettingsItem(
                text = stringResource(id = R.string.check_beta_program_updates),
                onClick = onCheckUpdatesClick
            )

            // The label and the switch share one row, centred on the vertical axis.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(id = R.string.allow_beta_update_notification),
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f),
                    color = LightMode.C1,
                    style = BeeFont.LF6
                )
                Switch(
                    checked = uiState.isAutoCheckSwitchChecked,
                    onCheckedChange = {
                        onAutoCheckChanged()
                    },
                    colors = SwitchTheme.colors(),
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                )
            }

            // The 16dp start inset lines the divider up with the 16dp start padding of the label
            // above it.
            DividerLine(modifier = Modifier.padding(start = 16.dp))
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(id = R.string.beta_program_statement),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = LightMode.C2,
                style = BeeFont.LF8
            )
        }
    }
}

/**
 * There are four previews: light and dark in the default group, and light and dark in the
 * production release group.
 */
@Composable
@Preview(name = "BetaRelease")
@Preview(name = "BetaRelease", uiMode = Configuration.UI_MODE_NIGHT_YES)
@Preview(name = "ProductionRelease", group = "PreviewProductionRelease")
@Preview(name = "ProductionRelease dark", group = "PreviewProductionRelease", uiMode = Configuration.UI_MODE_NIGHT_YES)
private fun SettingsBetaProgramScreenPreview() {
    // initFont runs with the preview's context before the screen reads any BeeFont style.
    initFont(LocalContext.current)
    CustomSystemBarsStyleTheme(isLightStatusBarsIcon = remember { mutableStateOf(true) }) {
        val context = LocalContext.current
        val betaProgramContent: String = context.resources.getString(R.string.beta_program_statement)
        // The switch is set to checked so the preview shows its on state.
        val uiState: BetaUiState = BetaUiState(
            progressBarText = betaProgramContent,
            isAutoCheckSwitchChecked = true
        )
        SettingBetaProgramScreen(uiState = uiState)
    }
}
