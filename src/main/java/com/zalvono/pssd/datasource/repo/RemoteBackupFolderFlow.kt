/*
 * Exposes a Preferences flow as a String flow of backup folder paths, handing the repository to
 * each RemoteBackupFolderCollector so it can build the fallback path.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RemoteBackupFolderFlow(
    private val flow: Flow<Preferences>,
    private val repository: ConfigRepository
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(RemoteBackupFolderCollector(collector, repository))
    }
}
