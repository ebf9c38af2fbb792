/*
 * Stores whether the focus-backup notice dialog has been shown, as a suspend function object whose
 * type matches the transform that DataStore's edit takes.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.zalvono.pssd.datasource.local.Prefs

internal class FocusBackupNoticeDialogShownEdit(
    private val hasFocusedBackupNoticeDialogShown: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Prefs.HAS_FOCUS_BACKUP_NOTICE_DIALOG_SHOWN] = hasFocusedBackupNoticeDialogShown
    }
}
