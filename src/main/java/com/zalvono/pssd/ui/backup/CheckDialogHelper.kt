/*
 * Holds a dialog's texts and a Compose open flag. showDialog sets the flag, and each callback runs
 * its optional action and then clears the flag.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class CheckDialogHelper(
    val title: String,
    val text: String,
    onCancel: (() -> Unit)? = null,
    val okText: String? = null,
    onConfirm: (() -> Unit)? = null,
) {
    val openStatus: MutableState<Boolean> = mutableStateOf(false)

    fun showDialog() {
        this.openStatus.value = true
    }

    /**
     * Built at construction and captures the constructor action. With a null action, the callback
     * only closes the dialog.
     */
    val onConfirmCallback = {
        onConfirm?.invoke()
        hideDialog()
    }

    val onCancelCallback = {
        onCancel?.invoke()
        hideDialog()
    }

    private fun hideDialog() {
        this.openStatus.value = false
    }
}
