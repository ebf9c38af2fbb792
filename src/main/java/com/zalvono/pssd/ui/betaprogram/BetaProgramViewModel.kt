/*
 * Drives the beta-program settings screen. A file-level MutableStateFlow holds the auto-check
 * flag, the beta dialog to show and whether a check is running, and the view model maps it to
 * BetaUiState through toUiState. Manual and automatic checks run via launchOnIO, call
 * BetaProgram.check and write their outcome back into that flow. Because the flow is top-level,
 * every instance of the view model shares the same state.
 */
package com.zalvono.pssd.ui.betaprogram

import androidx.lifecycle.viewModelScope
import com.zalvono.pssd.R
import com.zalvono.pssd.beta.BetaProgram
import com.zalvono.pssd.datasource.local.ConnectionConfig
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.ui.settings.SettingBetaDialogState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlin.random.Random

/**
 * Top-level, so it outlives any single view model; isBetaProgramAutoCheck copies
 * BetaProgram.isEnable only once, when this property is initialized.
 */
val betaViewModelState = MutableStateFlow(
    BetaProgramViewModel.BetaViewModelState(
        isBetaProgramAutoCheck = BetaProgram.isEnable,
        settingBetaDialogState = null,
        isBetaProgramLoading = false
    )
)

class BetaProgramViewModel(
    private val resourceRepository: ResourceRepository,
    private val configRepository: ConfigRepository,
) : BaseViewModel() {

    // Starts eagerly so a value is ready at once; the progress text is looked up from the flow's
    // current value on each emission.
    val uiState: StateFlow<BetaUiState> = betaViewModelState
        .map { it.toUiState(getProgressBarText()) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = betaViewModelState.value.toUiState(getProgressBarText())
        )

    fun checkBetaProgramNow() {
        launchOnIO {
            betaViewModelState.update { it.copy(isBetaProgramLoading = true) }
            // Waits 2500 to 2699 ms (the upper bound is exclusive), with the loading flag set just
            // before keeping the progress bar visible meanwhile.
            delay(Random.nextLong(2500, 2700))
            val result = BetaProgram.check(true).second
            // A manual check always ends in a dialog: VALID gives HasBetaVersion, and any other
            // result gives NoBetaVersion.
            val betaState = when (result) {
                BetaProgram.CheckResult.VALID -> SettingBetaDialogState.HasBetaVersion
                else -> SettingBetaDialogState.NoBetaVersion
            }
            betaViewModelState.update {
                it.copy(
                    settingBetaDialogState = betaState,
                    isBetaProgramLoading = false
                )
            }
        }
    }

    fun dismissBetaDialog() {
        betaViewModelState.update {
            it.copy(settingBetaDialogState = null)
        }
        // Saves the info as lastBetaProgramInfo only when get() returns non-null; otherwise the
        // previous value stays.
        BetaProgram.get()?.let {
            BetaProgram.lastBetaProgramInfo = it
        }
    }

    fun toggleBetaProgramAllowNotification() {
        launchOnIO {
            val checked = !BetaProgram.isEnable
            BetaProgram.isEnable = checked
            betaViewModelState.update {
                it.copy(isBetaProgramAutoCheck = checked)
            }
        }
    }

    fun triggerAutoCheckBetaProgram() {
        launchOnIO {
            val connConfig = configRepository.getConnectionConfig()
            // Skips the check while the connection config still equals DEFAULT.
            if (connConfig == ConnectionConfig.DEFAULT) {
                return@launchOnIO
            }
            val (_, result) = BetaProgram.check(false)
            // Unlike the manual check, a result other than VALID sets the dialog state to null, so
            // no dialog is shown and any open one is cleared.
            val betaState = when (result) {
                BetaProgram.CheckResult.VALID -> SettingBetaDialogState.HasBetaVersion
                else -> null
            }
            betaViewModelState.update {
                it.copy(settingBetaDialogState = betaState)
            }
        }
    }

    private fun getProgressBarText(): String {
        // For example, true gives R.string.loading and false gives R.string.connecting.
        return when (betaViewModelState.value.isBetaProgramLoading) {
            true -> resourceRepository.getString(R.string.loading)
            else -> resourceRepository.getString(R.string.connecting)
        }
    }

    data class BetaViewModelState(
        val isBetaProgramAutoCheck: Boolean,
        val settingBetaDialogState: SettingBetaDialogState?,
        val isBetaProgramLoading: Boolean,
    ) {
        fun toUiState(progressBarText: String) = BetaUiState(
            isAutoCheckSwitchChecked = isBetaProgramAutoCheck,
            settingBetaDialogState = settingBetaDialogState,
            isProgressBarVisible = isBetaProgramLoading,
            progressBarText = progressBarText,
        )
    }

}
