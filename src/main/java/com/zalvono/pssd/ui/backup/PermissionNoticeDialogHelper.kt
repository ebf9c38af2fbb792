/*
 * Holds Compose state for a permission notice dialog. The constructor fixes the permissions, the
 * default title and description ids and the settings action. showPermissionNoticeDialog copies a
 * chosen title, description and settings flag into observable state, then raises the visibility
 * flag.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

class PermissionNoticeDialogHelper(
    val permissions: Array<String>,
    val titleResId: Int,
    val descResId: Int,
    val onClickSettings: () -> Unit,
) {

    /**
     * Starts true, so the settings option applies until a call passes false.
     */
    internal val showPermissionNoticeDialogHasSetting: MutableState<Boolean> = mutableStateOf(true)
    internal val showPermissionNoticeDialog: MutableState<Boolean> = mutableStateOf(false)
    internal val currentTitleResId: MutableIntState = mutableIntStateOf(titleResId)
    internal val currentDescResId: MutableIntState = mutableIntStateOf(descResId)

    fun showPermissionNoticeDialog(
        hasSetting: Boolean = true,
        titleResId: Int = this.titleResId,
        descResId: Int = this.descResId
    ) {
        currentTitleResId.intValue = titleResId
        currentDescResId.intValue = descResId
        this.showPermissionNoticeDialogHasSetting.value = hasSetting
        this.showPermissionNoticeDialog.value = true
    }
}
