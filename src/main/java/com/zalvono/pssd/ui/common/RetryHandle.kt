/*
 * Wraps retry and hash callbacks; retryHash calls its supplier on every read.
 */
package com.zalvono.pssd.ui.common

internal class RetryHandle(
        private val onRetry: () -> Unit,
        private val onGetRetryHash: () -> String
) {
    val retryHash: String
        get() = onGetRetryHash()

    fun retry() {
        onRetry()
    }
}
