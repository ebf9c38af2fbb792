package com.zalvono.pssd.ui.backup

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class DuplicatedFilePolicyChooserHandler(handler: BackupSettingHelper.Main) {
    private val viewModel = handler.viewModel
    /**
     * Read through on every access, so isAutoRename and the display text always follow the view
     * model's current policy.
     */
    private val duplicatedPolicy: String get() = viewModel.duplicatedFilePolicy

    val openStatus: MutableState<Boolean> = mutableStateOf(false)
    val isAutoRename: Boolean get() = duplicatedPolicy.isAutoRename()

    fun showDialog() {
        openStatus.value = true
    }

    fun getDuplicatedPolicyText(context: Context): String {
        return duplicatedPolicy.getDisplayTextForDuplicatedFiles(context)
    }

    fun duplicateFilesClick(chooseStr: String) {
        viewModel.duplicateFilesClick(chooseStr)
    }
}
