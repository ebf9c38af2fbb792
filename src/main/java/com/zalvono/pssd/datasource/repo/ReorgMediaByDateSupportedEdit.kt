/*
 * Saves whether reorganizing media by date is supported, writing the Boolean into preferences when
 * the edit transform runs.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.zalvono.pssd.datasource.local.Prefs

internal class ReorgMediaByDateSupportedEdit(
    private val supported: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Prefs.IS_REORG_MEDIA_BY_DATE_SUPPORTED] = supported
    }
}
