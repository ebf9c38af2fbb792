/*
 * States for the reconnect dialog; only Shown carries data, the reconnecting flag.
 */
package com.zalvono.pssd.ui.home

sealed class ReconnectDialogState {
    object Dismissed : ReconnectDialogState()
    object Suppressed : ReconnectDialogState()
    data class Shown(val isReconnecting: Boolean) : ReconnectDialogState()
}
