/*
 * Maps each Preferences snapshot to the stored cache limit in bytes and forwards it to the wrapped
 * Long collector.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.zalvono.pssd.datasource.local.Prefs
import kotlinx.coroutines.flow.FlowCollector

class CacheLimitCollector(
    private val collector: FlowCollector<Long>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Default limit: 500 MiB
        val cacheLimit = value[Prefs.CACHE_LIMIT] ?: 524288000L
        collector.emit(cacheLimit)
    }
}
