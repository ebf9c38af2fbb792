/*
 * Writes a backup card status into the view model's observable state.
 */
package com.zalvono.pssd.ui.homemain

internal fun applyBackupCardStatus(viewModel: HomeMainViewModel, cardStatus: BackupCardStatus) {
    viewModel.backupCardStatus.value = cardStatus
}
