/*
 * Backup page state: the cellular switch position, plus a private uiVersion that still counts in
 * equals.
 */
package com.zalvono.pssd.ui.backup

data class WizardBackupUiState(
    private val uiVersion: Long = 0,
    val switchUseCellularNetworkOn: Boolean
)
