/*
 * Exposes the backup-rule section's state by reading and writing the Main helper's view model; the
 * section is shown only while the backup-activated view is not visible.
 */
package com.zalvono.pssd.ui.backup

import com.zalvono.pssd.lib.backup.BackupRule

class BackupRuleSectionHandler(handler: BackupSettingHelper.Main) {
    private val viewModel = handler.viewModel

    val isToShow: Boolean
        get() = !viewModel.isBackupActivatedVisible()

    fun hasBackupAtLeastOnce(): Boolean = viewModel.hasBackupAtLeastOnce

    var backupRule: BackupRule
        get() = viewModel.backupRule.value
        set(rule) {
            viewModel.backupRule.value = rule
        }
}
