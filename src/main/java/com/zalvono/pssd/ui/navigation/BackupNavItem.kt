/*
 * Lists the destinations of the backup flow as singleton objects whose only data is a fixed route
 * string.
 */
package com.zalvono.pssd.ui.navigation

sealed interface BackupNavItem: NavItem {
    object Status : BackupNavItem {
        override val screenRoute: String = "status"
    }
    object Setting : BackupNavItem {
        override val screenRoute: String = "setting"
    }
    object SkippedFiles: BackupNavItem {
        override val screenRoute: String = "skipped_files"
    }
}
