/*
 * Holds the callback a backup wizard page invokes when its use-cellular setting is toggled.
 */
package com.zalvono.pssd.ui.backup

class WizardBackupPageCallbacks(
    val onUseCellularChangedCallback: (Boolean) -> Unit
) {
    companion object
}
