/*
 * Lists the one-off UI actions the backup screen can be asked to perform. Two of them carry data:
 * the current backup source mode and an error that may be null.
 */
package com.zalvono.pssd.ui.backup

import com.zalvono.pssd.datasource.remote.base.WebApiError
import com.zalvono.syphotobackup.core.BackupSettings

sealed class UiAction {
    object NavigateToBackupSettingScreen : UiAction()
    class ChooseLocalBackupFolder(val currentBackupSourceMode: BackupSettings.BackupSourceMode) : UiAction()
    object ChooseRemoteBackupFolder : UiAction()
    object TryToGoBack : UiAction()
    object TriggerActionFinish : UiAction()
    class ShowErrorMsg(val error: WebApiError?) : UiAction()
    /**
     * NoAction stands for the state in which no action is pending.
     */
    object NoAction : UiAction()
}
