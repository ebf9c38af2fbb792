/*
 * Forwards the remote backup folder path from each Preferences snapshot, and when none is stored
 * it builds a fallback path from the repository's context through Prefs.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.zalvono.pssd.datasource.local.Prefs
import kotlinx.coroutines.flow.FlowCollector

class RemoteBackupFolderCollector(
    private val collector: FlowCollector<String>,
    private val repository: ConfigRepository
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val path = value[Prefs.REMOTE_BACKUP_FOLDER] ?: Prefs.getRemoteBackupFolderPath(repository.context)
        collector.emit(path)
    }
}
