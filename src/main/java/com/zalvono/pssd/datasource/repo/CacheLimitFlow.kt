/*
 * Exposes a Preferences flow as a Long flow: each collect runs the upstream through a new
 * CacheLimitCollector, so every snapshot yields one limit.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CacheLimitFlow(
    private val flow: Flow<Preferences>
) : Flow<Long> {

    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(CacheLimitCollector(collector))
    }
}
