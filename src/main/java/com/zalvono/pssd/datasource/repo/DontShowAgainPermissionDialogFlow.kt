/*
 * Exposes a Preferences flow as a Boolean flow of that dialog flag by collecting the upstream
 * through a new DontShowAgainPermissionDialogCollector on each collect.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DontShowAgainPermissionDialogFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(DontShowAgainPermissionDialogCollector(collector))
    }
}
