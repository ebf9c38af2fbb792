/*
 * Wraps any flow so that each value it emits is turned into a device "name:databaseId" string by
 * BeeDriveInfoCollector.
 */
package com.zalvono.pssd.datasource.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BeeDriveInfoFlow(
    private val source: Flow<*>,
    private val repository: PSSDRepository
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // The transform runs lazily, once per collection of this flow.
        source.collect(BeeDriveInfoCollector(collector, repository))
    }
}
