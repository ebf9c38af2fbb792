/*
 * Emits one Boolean per snapshot from the enable key. Unlike the other flags here, a missing key
 * defaults to true, so merging starts enabled.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.zalvono.pssd.datasource.local.Prefs
import kotlinx.coroutines.flow.FlowCollector

class MergePhotoEnableFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val enable = value[Prefs.MERGE_PHOTO_ENABLE] ?: true
        collector.emit(enable)
    }
}
