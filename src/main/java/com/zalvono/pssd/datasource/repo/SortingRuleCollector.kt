/*
 * Decodes the sorting rule stored as JSON in each Preferences snapshot with the repository's Gson
 * and forwards it downstream.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.model.SortingRule
import kotlinx.coroutines.flow.FlowCollector

class SortingRuleCollector(
    private val collector: FlowCollector<SortingRule>,
    private val repository: ConfigRepository
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // If fromJson returns null, the elvis also falls back to SortingRule.default.
        val sortingRule = value[Prefs.SORTING_RULE]
            ?.let { repository.gson.fromJson(it, SortingRule::class.java) }
            ?: SortingRule.default
        collector.emit(sortingRule)
    }
}
