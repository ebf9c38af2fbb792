/*
 * Exposes a Preferences flow as a Boolean flow of the guide-sheet flag, and every collect wraps
 * the downstream in a new HasYearMonthFolderGuideSheetShownCollector.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HasYearMonthFolderGuideSheetShownFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(HasYearMonthFolderGuideSheetShownCollector(collector))
    }
}
