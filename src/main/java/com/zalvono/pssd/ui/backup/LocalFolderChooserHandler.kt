/*
 * Lets the local backup folder chooser work against either the main backup settings view model or
 * the setup wizard view model through one sealed type. Each subclass takes its view model from the
 * matching helper. It forwards folder choices, the current folder path and the source mode to that
 * view model. The dialog's open flag lives in the view model, so showDialog changes state that the
 * view model and the UI share.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.zalvono.pssd.lib.backup.BackupState
import com.zalvono.pssd.ui.wizard.WizardBackupViewModel
import com.zalvono.syphotobackup.core.BackupSettings

sealed class LocalFolderChooserHandler {

    /**
     * Each subclass returns the view model's own flag rather than creating a new state.
     */
    abstract val openStatus: MutableState<Boolean>

    @Composable
    abstract fun isToShow(): State<Boolean>

    abstract fun chooseLocalBackupFolder()

    abstract fun chooseLocalBackupDefaultFolder()

    abstract fun chooseLocalBackupAllFolder()

    abstract fun getCurrentMobileBackupFoldersPath(): State<String>

    abstract fun getCurrentMobileBackupMode(): BackupSettings.BackupSourceMode

    /**
     * Only ever sets true; nothing in this type closes the dialog again.
     */
    fun showDialog() {
        openStatus.value = true
    }

    class ByMain(handler: BackupSettingHelper.Main) : LocalFolderChooserHandler() {

        private val viewModel: BackupSettingViewModel = handler.viewModel

        override val openStatus: MutableState<Boolean> = viewModel.localFolderOpenStatus

        @Composable
        override fun isToShow(): State<Boolean> {
            // Starts false and is set by a LaunchedEffect keyed on the collected backup state, so
            // it becomes true only after the first composition's effect runs, and it is recomputed
            // each time the backup state changes; remember keeps the same State object across
            // recompositions.
            return remember {
                mutableStateOf(false)
            }.also { avaliable ->
                val viewModel = this.viewModel
                val backupState: BackupState = viewModel.backupStateFlow.collectAsState().value
                LaunchedEffect(backupState) {
                    avaliable.value = backupState.isLocalFolderChooserAvailable()
                }
            }
        }

        override fun chooseLocalBackupFolder() {
            viewModel.chooseLocalBackupFolder()
        }

        override fun chooseLocalBackupDefaultFolder() {
            viewModel.chooseLocalBackupDefaultFolder()
        }

        override fun chooseLocalBackupAllFolder() {
            viewModel.chooseLocalBackupAllFolder()
        }

        override fun getCurrentMobileBackupFoldersPath(): State<String> {
            return viewModel.currentMobileBackupFoldersPath
        }

        override fun getCurrentMobileBackupMode(): BackupSettings.BackupSourceMode {
            return viewModel.getCurrentMobileBackupMode()
        }
    }

    class ByWizard(handler: BackupSettingHelper.Wizard) : LocalFolderChooserHandler() {

        private val viewModel: WizardBackupViewModel = handler.viewModel

        override val openStatus: MutableState<Boolean> = viewModel.localFolderOpenStatus

        @Composable
        override fun isToShow(): State<Boolean> {
            // The wizard always offers the chooser, and this value is never changed here.
            return remember { mutableStateOf(true) }
        }

        override fun chooseLocalBackupFolder() {
            viewModel.chooseLocalBackupFolder()
        }

        override fun chooseLocalBackupDefaultFolder() {
            viewModel.chooseLocalBackupDefaultFolder()
        }

        override fun chooseLocalBackupAllFolder() {
            viewModel.chooseLocalBackupAllFolder()
        }

        override fun getCurrentMobileBackupFoldersPath(): State<String> {
            return viewModel.currentMobileBackupFoldersPath
        }

        override fun getCurrentMobileBackupMode(): BackupSettings.BackupSourceMode {
            return viewModel.getCurrentMobileBackupMode()
        }
    }
}
