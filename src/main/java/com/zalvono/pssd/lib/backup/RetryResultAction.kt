/*
 * Outcome of RetryHelper's limit check; being sealed keeps its when exhaustive.
 */
package com.zalvono.pssd.lib.backup

sealed class RetryResultAction {
    object Retry : RetryResultAction()
    object Cancel: RetryResultAction()
}
