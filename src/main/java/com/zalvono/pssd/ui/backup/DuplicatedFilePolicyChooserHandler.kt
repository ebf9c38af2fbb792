/*
 * Bridges the view model's duplicated-file policy to a chooser dialog, holding its open flag and a
 * localized label and passing the user's pick back. The policy is re-read from the view model on
 * each access, so nothing is cached here.
 */
package com.zalvono.pssd.ui.backup

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.local.BackupConfig

class DuplicatedFilePolicyChooserHandler(handler: BackupSettingHelper.Main) {
    private val viewModel = handler.viewModel
    private val duplicatedPolicy: String get() = viewModel.getDuplicatedFilePolicy()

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

private fun String.isAutoRename(): Boolean = this == BackupConfig.AUTO_RENAME

/**
 * Any policy other than AUTO_RENAME, including an unknown value, gets the skip label.
 */
private fun String.getDisplayTextForDuplicatedFiles(context: Context): String =
    context.getString(if (isAutoRename()) R.string.duplicated_files_auto_rename else R.string.duplicated_files_skip)
