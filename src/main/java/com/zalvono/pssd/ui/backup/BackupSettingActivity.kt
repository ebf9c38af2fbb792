/*
 * An activity that hosts the backup settings and status screens. onCreate assigns the
 * Koin-injected view model and a BackupSettingHelper.Main to the base class. It then picks the
 * start screen from the intent extras and the current backup state, and it may open the
 * focus-backup guide sheet. Callers build the launching intent through getBackupSettingIntent,
 * which writes both boolean extras.
 */
package com.zalvono.pssd.ui.backup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvono.pssd.lib.backup.BackupState
import com.zalvono.pssd.ui.navigation.BackupNavItem
import org.koin.androidx.viewmodel.ext.android.viewModel

class BackupSettingActivity : BaseBackupSettingActivity() {

    private val viewModel: BackupSettingViewModel by viewModel()

    private fun setupBackupSettingViewModelAndHelper() {
        baseViewModel = viewModel
        backupSettingHelper = BackupSettingHelper.Main(viewModel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run after super.onCreate and before the next line, because the next line reads
        // baseViewModel and this class assigns it only here.
        setupBackupSettingViewModelAndHelper()

        // The state is read once as a snapshot, so a later change in processing does not move the
        // start screen.
        val backupState: BackupState = this.baseViewModel.backupStateFlow.value
        setBackupContent(
            startNavItem = if (intent.getBooleanExtra(KEY_GO_TO_BACKUP_SETTING, false)) {
                BackupNavItem.Setting
            } else if (
                backupState.isBackupProcessing()
            ) {
                BackupNavItem.Status
            } else {
                BackupNavItem.Setting
            }
        )

        // The guide sheet is requested only after the content is set, through the same
        // baseViewModel.
        if (intent.getBooleanExtra(KEY_OPEN_FOCUS_BACKUP_GUIDE_SHEET, false)) {
            baseViewModel.openFocusBackupGuideSheet()
        }
    }

    companion object {
        private const val KEY_OPEN_FOCUS_BACKUP_GUIDE_SHEET = "open_focus_backup_guide_sheet"
        private const val KEY_GO_TO_BACKUP_SETTING = "go_to_backup_setting"
        /**
         * Both extras are always written, and goToBackupSetting defaults to false, so callers open
         * the status-or-setting choice unless they ask otherwise.
         */
        fun getBackupSettingIntent(
            context: Context,
            openFocusBackupGuideSheet: Boolean,
            goToBackupSetting: Boolean = false,
        ) = Intent(context, BackupSettingActivity::class.java).apply {
            putExtra(KEY_OPEN_FOCUS_BACKUP_GUIDE_SHEET, openFocusBackupGuideSheet)
            putExtra(KEY_GO_TO_BACKUP_SETTING, goToBackupSetting)
        }
    }
}
