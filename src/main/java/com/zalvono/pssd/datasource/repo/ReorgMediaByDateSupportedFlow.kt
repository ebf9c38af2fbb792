/*
 * Maps each preference snapshot to whether reorganizing media by date is supported, using a new
 * collector for each collect call.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReorgMediaByDateSupportedFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            ReorgMediaByDateSupportedFlowCollector(collector)
        )
    }
}
