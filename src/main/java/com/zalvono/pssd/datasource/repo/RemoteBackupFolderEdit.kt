/*
 * Stores the remote backup destination string under its preferences key when invoked, writing the
 * string unchanged.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.zalvono.pssd.datasource.local.Prefs

internal class RemoteBackupFolderEdit(
    private val destination: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Prefs.REMOTE_BACKUP_FOLDER] = destination
    }
}
