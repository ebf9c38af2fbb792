/*
 * Records which path opened the apply-settings dialog, defaulting to Default.
 */
package com.zalvono.pssd.ui.backup

data class ApplySettingsDialogState(val isShownFrom: From = From.Default) {

    sealed class From {
        object Default : From()
        object Retry : From()
    }
}
