/*
 * Puts the backup settings view model and the wizard view model behind one sealed type, so either
 * flow can build remote and local folder-chooser handlers. Only Main offers the other section
 * handlers and the enable, save and change-check rules. Those rules compare the view model's
 * original enabled flag with the live switch state and the changed-config state. Main passes
 * itself to most handlers it builds, but BackupStatusHandler gets the view model directly.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvono.pssd.lib.backup.BackupState
import com.zalvono.pssd.ui.wizard.WizardBackupViewModel

sealed class BackupSettingHelper {

    class Main(internal val viewModel: BackupSettingViewModel) : BackupSettingHelper() {
        fun getRemoteFolderChooserHandler(): RemoteFolderChooserHandler = RemoteFolderChooserHandler.ByMain(this)
        fun getLocalFolderChooserHandler(): LocalFolderChooserHandler = LocalFolderChooserHandler.ByMain(this)
        fun getBackupRuleSectionHandler() = BackupRuleSectionHandler(this)
        fun getDoNotBackupVideosRowHandler() = DoNotBackupVideosRowHandler(this)
        fun getBackupStatusHandler() = BackupStatusHandler(viewModel)
        fun getDuplicatedFilePolicyChooserHandler() = DuplicatedFilePolicyChooserHandler(this)

        fun getOriginalConfigEnabled(): Boolean = viewModel.originalConfigEnabled
        fun getEnableStatus(): MutableState<Boolean> = viewModel.enableStatus
        fun getHasConfigChanged(): State<Boolean> = viewModel.hasConfigChanged

        /**
         * True only when backup was on originally and the switch is now off: original true with
         * switch false gives true.
         */
        fun isDisablingBackup(): Boolean {
            return getOriginalConfigEnabled() && !getEnableStatus().value
        }

        private fun isEnablingBackup(): Boolean {
            return !getOriginalConfigEnabled() && getEnableStatus().value
        }

        fun closeEnableBtn() {
            viewModel.closeEnableBtn()
        }

        fun disableBackup() {
            viewModel.disableBackup()
        }

        /**
         * Asks about unsaved changes only when the config changed, the change is not a fresh
         * enable, and the backup state is neither Done nor Organizing. For example, changed true,
         * original false and switch true gives false.
         */
        fun shouldShowChangeCheckDialog() : Boolean {
            val isDoneOrOrganizing = viewModel.backupStateFlow.value.let { state ->
                state is BackupState.Done || state is BackupState.Organizing
            }
            return getHasConfigChanged().value && !isEnablingBackup() && !isDoneOrOrganizing
        }

        /**
         * Shown whenever the switch is on, or while turning off an originally enabled backup.
         * Original false with switch off hides it.
         */
        fun shouldShowSaveButton(): Boolean {
            return getEnableStatus().value || isDisablingBackup()
        }

    }

    class Wizard(internal val viewModel: WizardBackupViewModel) : BackupSettingHelper() {
        fun getRemoteFolderChooserHandler(): RemoteFolderChooserHandler = RemoteFolderChooserHandler.ByWizard(this)
        fun getLocalFolderChooserHandler(): LocalFolderChooserHandler = LocalFolderChooserHandler.ByWizard(this)
    }
}
