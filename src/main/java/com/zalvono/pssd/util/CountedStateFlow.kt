/*
 * Wraps a StateFlow so callers can tell how many collectors are active. collect raises the count
 * before collecting forever, and callers must call onCancelCollecting themselves when their
 * collection ends.
 */
package com.zalvono.pssd.util

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

class CountedStateFlow<T> constructor(stateFlow: StateFlow<T>) {

    private val stateFlow = stateFlow

    suspend fun collect(collector: FlowCollector<T>): Nothing {
        collectorCount.incrementAndGet()
        stateFlow.collect(collector)
    }

    private val collectorCount = AtomicInteger(0)
    fun getCollectorCount() = collectorCount.get()
    fun hasOneCollector() = getCollectorCount() == 1
    fun onCancelCollecting() {
        collectorCount.decrementAndGet()
    }
}
