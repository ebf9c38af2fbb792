package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.Preferences
import com.zalvono.pssd.datasource.local.Prefs
import kotlinx.coroutines.flow.FlowCollector

// Forwards the stored focus-backup notice flag, treating a missing value as false.
class FocusBackupNoticeDialogShownCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * Runs once per preferences snapshot, so every upstream emission produces exactly one Boolean
     * downstream.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[Prefs.HAS_FOCUS_BACKUP_NOTICE_DIALOG_SHOWN] ?: false)
    }
}
