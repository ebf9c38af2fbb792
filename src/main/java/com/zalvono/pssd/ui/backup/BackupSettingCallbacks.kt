/*
 * Holds the callback that receives the new cellular-allowed flag. The companion object is empty.
 */
package com.zalvono.pssd.ui.backup

class BackupSettingCallbacks(
    val onUseCellularChangedCallback: (isNetworkAllow: Boolean) -> Unit
) {
    companion object
}
