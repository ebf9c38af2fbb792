/*
 * Holds immutable state for the backup wizard and maps it to a WizardBackupUiState.
 */
package com.zalvono.pssd.ui.wizard

import com.zalvono.pssd.ui.backup.WizardBackupUiState

internal data class ViewModelState(
    val uiVersion: Long = 0L,
    val useCellularNetwork: Boolean = false
) {
    private val nextUiVersion : Long
        get() = uiVersion + 1L

    companion object {
        val default = ViewModelState()
    }

    fun toUiState() = WizardBackupUiState(uiVersion = uiVersion, switchUseCellularNetworkOn = useCellularNetwork)

    /**
     * Raises uiVersion, for example from 4 to 5, so the copy is unequal to the old state even when
     * the settings are the same.
     */
    fun forceUpdate() : ViewModelState {
        return copy(uiVersion = nextUiVersion)
    }
}
