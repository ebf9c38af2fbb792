/*
 * Turns a stream of preference snapshots into a stream of connection configs. Each collect call
 * starts its own upstream collection through a new ConnectionConfigFlowCollector.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.zalvono.pssd.datasource.local.ConnectionConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectionConfigFlow(
    private val flow: Flow<Preferences>,
    private val repository: ConfigRepository
) : Flow<ConnectionConfig> {
    override suspend fun collect(collector: FlowCollector<ConnectionConfig>) {
        flow.collect(
            ConnectionConfigFlowCollector(collector, repository)
        )
    }
}
