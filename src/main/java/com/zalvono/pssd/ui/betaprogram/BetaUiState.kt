/*
 * Immutable state for the beta program screen; progressBarText is the only field without a
 * default.
 */
package com.zalvono.pssd.ui.betaprogram

import com.zalvono.pssd.ui.settings.SettingBetaDialogState

data class BetaUiState(
    val isAutoCheckSwitchChecked: Boolean = false,
    val settingBetaDialogState: SettingBetaDialogState? = null,
    val isProgressBarVisible: Boolean = false,
    val progressBarText: String
)
