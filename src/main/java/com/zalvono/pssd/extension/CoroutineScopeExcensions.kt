package com.zalvono.pssd.extension

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs [block] on [Dispatchers.Main] after [timeMillis] milliseconds.
 */
fun CoroutineScope.launchOnMainWithDelay(
    timeMillis: Long,
    block: suspend CoroutineScope.() -> Unit,
): Job {
    // The outer Job is returned, so cancelling it during the wait or the block also cancels the
    // child.
    return launch(Dispatchers.IO) {
        delay(timeMillis)
        // After waiting on IO, the block runs in a child coroutine on Main.
        launch(Dispatchers.Main) {
            block()
        }
    }
}
