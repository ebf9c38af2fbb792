/*
 * Records whether the year-month folder guide sheet has been shown, setting its preferences key to
 * the constructor flag when the suspend edit is invoked.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.zalvono.pssd.datasource.local.Prefs

internal class YearMonthFolderGuideSheetShownEdit(
    private val hasYearMonthFolderGuideSheetShown: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Prefs.HAS_YEAR_MONTH_FOLDER_GUIDE_SHEET_SHOWN] =
            hasYearMonthFolderGuideSheetShown
    }
}
