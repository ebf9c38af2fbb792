/*
 * Holds whether the notification permission dialog is shown, along with its untyped data list.
 */
package com.zalvono.pssd.ui.files

data class NotificationPermissionDialogState(
    val isDialogShown: Boolean = false,
    val dataList: List<*> = emptyList<Any>(),
)
