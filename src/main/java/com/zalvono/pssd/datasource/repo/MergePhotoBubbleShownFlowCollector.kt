/*
 * Emits one Boolean per snapshot from the bubble-shown key. A snapshot without that key counts as
 * not shown, so false is emitted.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.zalvono.pssd.datasource.local.Prefs
import kotlinx.coroutines.flow.FlowCollector

class MergePhotoBubbleShownFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val shown = value[Prefs.HAS_MERGE_PHOTO_BUBBLE_SHOWN] ?: false
        collector.emit(shown)
    }
}
