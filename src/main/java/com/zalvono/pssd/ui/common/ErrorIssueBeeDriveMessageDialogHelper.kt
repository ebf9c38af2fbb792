/*
 * Holds the texts for an error dialog together with a Compose state flag. showDialog() sets the
 * flag true, and either click callback sets it false, which recomposes any composable reading it.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class ErrorIssueBeeDriveMessageDialogHelper(
    var title: String,
    var message: String,
    var url: String,
) {
    val openStatus: MutableState<Boolean> = mutableStateOf(false)

    val onPositiveClick = {
        hideDialog()
    }
    val onNegativeClick = {
        hideDialog()
    }

    fun showDialog() {
        openStatus.value = true
    }

    private fun hideDialog() {
        openStatus.value = false
    }
}
