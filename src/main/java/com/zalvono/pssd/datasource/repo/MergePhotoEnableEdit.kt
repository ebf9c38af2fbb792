/*
 * Writes the merge-photo enable setting into mutable preferences, replacing any stored value, when
 * invoked as an edit transform.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.zalvono.pssd.datasource.local.Prefs

internal class MergePhotoEnableEdit(
    private val enable: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Prefs.MERGE_PHOTO_ENABLE] = enable
    }
}
