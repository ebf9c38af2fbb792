/*
 * Bundles two drive-error callbacks, one given a file name, one a file path.
 */
package com.zalvono.pssd.ui.backup

class BackupStatusCallbacks(
    val onDriveErrorNameInvalidCallback: (fileName: String) -> Unit,
    val onDriveErrorFilePathIssueCallback: (filePath: String) -> Unit,
) {
    companion object {
    }
}
