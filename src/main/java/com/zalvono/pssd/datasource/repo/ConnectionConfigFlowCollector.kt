/*
 * Converts each preference snapshot into exactly one connection config and passes it downstream.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.google.gson.Gson
import com.zalvono.pssd.datasource.local.ConnectionConfig
import com.zalvono.pssd.datasource.local.Prefs
import kotlinx.coroutines.flow.FlowCollector

class ConnectionConfigFlowCollector(
    private val collector: FlowCollector<ConnectionConfig>,
    private val repository: ConfigRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the config kept in the context when the stored JSON is missing
        val storedConfig: ConnectionConfig? =
            Gson().fromJson(value[Prefs.CONNECTION], ConnectionConfig::class.java)
        val connectionConfig = storedConfig
            ?: Prefs.getConnectionConfig(repository.context)
        collector.emit(connectionConfig)
    }
}
