/*
 * Builds a remembered snackbar host channel and runs the loop that turns each posted SnackbarState
 * into a visible snackbar. States pass through a conflated channel and are read one at a time by a
 * LaunchedEffect. showSnackbar shows each one with an action label chosen by its type, and
 * handleSnackbarResult sends the user's choice to the matching callback. Each snackbar is awaited
 * before the next state is read, so states sent while one is on screen collapse to the latest.
 */
package com.zalvono.pssd.ui.app

import android.content.Context
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zalvono.pssd.R
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.util.Utils
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

@Composable
fun rememberSnackbarHostChannel(
    onDownloadCancelClick: (List<String>) -> Unit,
    onDownloadRetryClick: (List<BeeFile>) -> Unit,
    onOpenUploadQueueClick: () -> Unit
): SnackbarHostChannel {
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // CONFLATED keeps only the newest unread state: if three states are sent while a snackbar is
    // visible, only the third is shown next.
    val channel = remember { Channel<SnackbarState>(Channel.CONFLATED) }
    val hostChannel = remember(channel) {
        SnackbarHostChannel(
            snackbarHostState = snackbarHostState,
            channel = channel
        )
    }
    // The key is the remembered channel, so the collector starts once and is cancelled when this
    // composable leaves the composition.
    LaunchedEffect(channel) {
        channel.receiveAsFlow().collect { snackbarState: SnackbarState ->
            val result = showSnackbar(
                context = context,
                snackbarHostState = snackbarHostState,
                snackbarState = snackbarState
            )
            // This runs only after showSnackbar returns, which happens once the snackbar is
            // dismissed or its action is tapped.
            handleSnackbarResult(
                context = context,
                result = result,
                snackbarState = snackbarState,
                onDownloadCancelClick = onDownloadCancelClick,
                onDownloadRetryClick = onDownloadRetryClick,
                onOpenUploadQueueClick = onOpenUploadQueueClick
            )
        }
    }
    return hostChannel
}

/**
 * Suspends until the snackbar is dismissed or its action is clicked, then returns which of the two
 * happened. The action label depends on the state's subtype, and any other type gets OK.
 */
private suspend fun showSnackbar(
    context: Context,
    snackbarHostState: SnackbarHostState,
    snackbarState: SnackbarState
): SnackbarResult {
    return when (snackbarState) {
        is SnackbarState.DownloadStarted -> {
            snackbarHostState.showSnackbar(
                message = snackbarState.message,
                actionLabel = context.getString(R.string.common_cancel)
            )
        }
        is SnackbarState.DownloadFailed -> {
            snackbarHostState.showSnackbar(
                message = snackbarState.message,
                actionLabel = context.getString(R.string.retry)
            )
        }
        is SnackbarState.DownloadSuccessful -> {
            snackbarHostState.showSnackbar(
                message = snackbarState.message,
                actionLabel = context.getString(R.string.snack_bar_open_download_manager)
            )
        }
        is SnackbarState.BeeDropMessage -> {
            snackbarHostState.showSnackbar(
                message = snackbarState.message,
                actionLabel = context.getString(R.string.snack_bar_view_status)
            )
        }
        else -> {
            snackbarHostState.showSnackbar(
                message = snackbarState.message,
                actionLabel = context.getString(R.string.common_ok)
            )
        }
    }
}

/**
 * Acts only on ActionPerformed: a Dismissed result is ignored for every state, and the else branch
 * ignores both results.
 */
private fun handleSnackbarResult(
    context: Context,
    result: SnackbarResult,
    snackbarState: SnackbarState,
    onDownloadCancelClick: (List<String>) -> Unit,
    onDownloadRetryClick: (List<BeeFile>) -> Unit,
    onOpenUploadQueueClick: () -> Unit
) {
    when (snackbarState) {
        is SnackbarState.DownloadStarted -> {
            if (result == SnackbarResult.ActionPerformed) {
                // Passes the task ID list held by the started state to the cancel callback.
                onDownloadCancelClick(snackbarState.taskIDList)
            }
        }
        is SnackbarState.DownloadFailed -> {
            if (result == SnackbarResult.ActionPerformed) {
                onDownloadRetryClick(snackbarState.beeFileList)
            }
        }
        is SnackbarState.DownloadSuccessful -> {
            if (result == SnackbarResult.ActionPerformed) {
                Utils.openDownloadManager(context = context)
            }
        }
        is SnackbarState.BeeDropMessage -> {
            if (result == SnackbarResult.ActionPerformed) {
                onOpenUploadQueueClick()
            }
        }
        else -> {
            // Do nothing for other states
        }
    }
}
