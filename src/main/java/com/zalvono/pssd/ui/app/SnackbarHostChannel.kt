/*
 * Pairs a snackbar host state with a channel; send posts through trySend, so callers never
 * suspend.
 */
package com.zalvono.pssd.ui.app

import androidx.compose.material.SnackbarHostState
import com.zalvono.pssd.ui.base.SnackbarState
import kotlinx.coroutines.channels.Channel

data class SnackbarHostChannel(
    val snackbarHostState: SnackbarHostState,
    private val channel: Channel<SnackbarState>
) {
    fun send(snackbarState: SnackbarState) {
        channel.trySend(snackbarState)
    }
}
