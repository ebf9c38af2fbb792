/*
 * Gives the remote backup folder chooser one interface for two screens, and each subclass forwards
 * every call to its own view model. ByMain wraps the backup settings view model and ByWizard wraps
 * the wizard view model. Both turn paths into display text with Utils.unifyRemoteDisplayPath, so
 * the two screens show paths in the same form.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.runtime.MutableState
import com.zalvono.pssd.ui.wizard.WizardBackupViewModel
import com.zalvono.pssd.util.Utils
import kotlinx.coroutines.flow.Flow

sealed class RemoteFolderChooserHandler {
    /**
     * Each subclass takes this state directly from its view model rather than keeping its own
     * copy, so showDialog changes state that the view model and the UI both observe.
     */
    abstract val openStatus: MutableState<Boolean>

    abstract fun checkRemotePathIsDefaultPath(): Boolean
    abstract val defaultRemoteBackupPathDisplayText: String
    abstract val currentRemoteBackupPathDisplayText: String
    abstract fun chooseRemoteBackupDefaultFolder()
    abstract fun chooseRemoteBackupFolder()
    abstract var autoOrganizeYearMonthFolder: Boolean
    abstract fun shouldShowAutoOrganizeFolder(): Flow<Boolean>

    fun showDialog() {
        openStatus.value = true
    }

    /**
     * Reads the current path through a getter call on BackupSettingViewModel and the default path
     * from a view model property.
     */
    class ByMain(handler: BackupSettingHelper.Main) : RemoteFolderChooserHandler() {
        private val viewModel: BackupSettingViewModel = handler.viewModel
        override val openStatus: MutableState<Boolean> = viewModel.remoteFolderOpenStatus

        override fun checkRemotePathIsDefaultPath(): Boolean {
            return viewModel.checkRemotePathIsDefaultPath()
        }

        override val defaultRemoteBackupPathDisplayText: String
            get() = Utils.unifyRemoteDisplayPath(viewModel.defaultRemoteBackupPath)

        override val currentRemoteBackupPathDisplayText: String
            get() = Utils.unifyRemoteDisplayPath(viewModel.getCurrentRemoteBackupPath())

        override fun chooseRemoteBackupDefaultFolder() {
            viewModel.chooseRemoteBackupDefaultFolder()
        }

        override fun chooseRemoteBackupFolder() {
            viewModel.chooseRemoteBackupFolder()
        }

        /**
         * This has no backing field. Each read and write goes to the view model, so the value
         * always matches what the view model holds.
         */
        override var autoOrganizeYearMonthFolder: Boolean
            get() = viewModel.getAutoOrganizeYearMonthFolder()
            set(value) {
                viewModel.setAutoOrganizeYearMonthFolder(value)
            }

        override fun shouldShowAutoOrganizeFolder(): Flow<Boolean> {
            return viewModel.shouldShowAutoOrganizeFolder()
        }
    }

    /**
     * The current path comes from the value of remoteBackupRootPath at the moment of reading, and
     * the default path comes from getDefaultCreateFolderPath.
     */
    class ByWizard(handler: BackupSettingHelper.Wizard) : RemoteFolderChooserHandler() {
        private val viewModel: WizardBackupViewModel = handler.viewModel
        override val openStatus: MutableState<Boolean> = viewModel.remoteFolderOpenStatus

        override fun checkRemotePathIsDefaultPath(): Boolean {
            return viewModel.isDefaultPath()
        }

        override val defaultRemoteBackupPathDisplayText: String
            get() = Utils.unifyRemoteDisplayPath(viewModel.getDefaultCreateFolderPath())

        override val currentRemoteBackupPathDisplayText: String
            get() = Utils.unifyRemoteDisplayPath(viewModel.remoteBackupRootPath.value)

        override fun chooseRemoteBackupDefaultFolder() {
            viewModel.chooseRemoteBackupDefaultFolder()
        }

        override fun chooseRemoteBackupFolder() {
            viewModel.chooseRemoteBackupFolder()
        }

        /**
         * Like the main version, this is a pass-through with no backing field, here to the wizard
         * view model's mutable property.
         */
        override var autoOrganizeYearMonthFolder: Boolean
            get() = viewModel.autoOrganizeYearMonthFolder
            set(value) {
                viewModel.autoOrganizeYearMonthFolder = value
            }

        override fun shouldShowAutoOrganizeFolder(): Flow<Boolean> {
            return viewModel.shouldShowAutoOrganizeFolder()
        }
    }
}
