/*
 * Emits one Boolean per snapshot from the reorg-by-date key. When the key is absent, the feature
 * is reported as unsupported, so false is emitted.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.zalvono.pssd.datasource.local.Prefs
import kotlinx.coroutines.flow.FlowCollector

class ReorgMediaByDateSupportedFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val supported = value[Prefs.IS_REORG_MEDIA_BY_DATE_SUPPORTED] ?: false
        collector.emit(supported)
    }
}
