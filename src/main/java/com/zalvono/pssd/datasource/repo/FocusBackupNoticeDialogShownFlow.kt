/*
 * Exposes the focus-backup notice flag as a Boolean flow: each collect subscribes to the
 * preferences source and maps every emission through the collector wrapper.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FocusBackupNoticeDialogShownFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(FocusBackupNoticeDialogShownCollector<Boolean>(collector))
    }
}
