/*
 * For each Preferences snapshot, forwards whether the year-month folder guide sheet flag is set,
 * emitting false when the key has never been written.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.zalvono.pssd.datasource.local.Prefs
import kotlinx.coroutines.flow.FlowCollector

class HasYearMonthFolderGuideSheetShownCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val hasYearMonthFolderGuideSheetShown = value[Prefs.HAS_YEAR_MONTH_FOLDER_GUIDE_SHEET_SHOWN] ?: false
        collector.emit(hasYearMonthFolderGuideSheetShown)
    }
}
