/*
 * Reads the notification-permission dialog flag from each Preferences snapshot and forwards it as
 * a Boolean, emitting false when the key is unset.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.zalvono.pssd.datasource.local.Prefs
import kotlinx.coroutines.flow.FlowCollector

class DontShowAgainPermissionDialogCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val showAgain = value[Prefs.DONT_SHOW_AGAIN_NOTIFICATION_PERMISSION_DIALOG] ?: false
        collector.emit(showAgain)
    }
}
