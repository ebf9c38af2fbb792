/*
 * Exposes a Preferences flow as a SortingRule flow, and each collect routes upstream snapshots
 * through a new SortingRuleCollector that uses the repository's Gson.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.zalvono.pssd.model.SortingRule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SortingRuleFlow(
    private val flow: Flow<Preferences>,
    private val repository: ConfigRepository
) : Flow<SortingRule> {

    override suspend fun collect(collector: FlowCollector<SortingRule>) {
        flow.collect(SortingRuleCollector(collector, repository))
    }
}
