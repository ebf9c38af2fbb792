/*
 * Holds a dialog's visibility, title and message; show and hide only forward the wanted visibility
 * to onVisibleChange.
 */
package com.zalvono.pssd.ui.common

data class BeeDriveDialogState(
    val show: Boolean = false,
    val title: String = "",
    val message: String = "",
    val onVisibleChange: (Boolean) -> Unit = {},
) {
    fun show() {
        onVisibleChange(true)
    }

    fun hide() {
        onVisibleChange(false)
    }
}
