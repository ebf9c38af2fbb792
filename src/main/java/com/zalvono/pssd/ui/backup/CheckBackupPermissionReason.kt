/*
 * Tells why a permission check runs: the switch turned on, or the done/back button.
 */
package com.zalvono.pssd.ui.backup

enum class CheckBackupPermissionReason {
    SwitchOn,
    BtnDoneBack,
}
