/*
 * Records whether the merge-photo bubble has been shown by writing the flag into mutable
 * preferences when the edit runs.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.zalvono.pssd.datasource.local.Prefs

internal class MergePhotoBubbleShownEdit(
    private val hasShown: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Prefs.HAS_MERGE_PHOTO_BUBBLE_SHOWN] = hasShown
    }
}
